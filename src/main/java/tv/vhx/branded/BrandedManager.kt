/*
 * Reads the branded product id from Branded.id, wraps it in a lazily built Product, treats any
 * positive id as a branded build, and formats product URI strings for any id.
 */
package tv.vhx.branded

import java.util.Locale

import tv.vhx.api.models.Product
import tv.vhx.util.Branded

object BrandedManager {

    @get:JvmName("brandedProduct")
    val brandedProduct: Product by lazy {
        // Built once on first access from the id at that moment, so later reads return the same
        // instance.
        Product(id = brandedProductId)
    }

    fun getBrandedProduct(): Product = brandedProduct

    val brandedProductId: Long
        get() {
            return Branded.id
        }

    val isBranded: Boolean
        get() {
            return brandedProductId > 0
        }

    val brandedProductURI: String
        get() {
            return getProductURI(brandedProductId)
        }

    fun getProductURI(productId: Long): String {
        // Locale.US keeps the %d digits in ASCII whatever the device locale is.
        return String.format(Locale.US, "https://api.media-platform.example/products/%d", productId)
    }
}
