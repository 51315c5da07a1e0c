package tv.vhx.branded

import tv.vhx.api.client.VimeoOTTApiClient

/** The API client of the brand's own product. */
val VimeoOTTApiClient.brandedProductApiClient: VimeoOTTApiClient.ProductApiClient
    /**
     * JvmName keeps this getter from clashing with getBrandedProductApiClient below. The brand's
     * product is looked up on every read.
     */
    @JvmName("brandedProductApiClient") get() = product(BrandedManager.getBrandedProduct())

fun VimeoOTTApiClient.getBrandedProductApiClient(): VimeoOTTApiClient.ProductApiClient = brandedProductApiClient
