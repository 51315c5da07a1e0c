package tv.vhx.support

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.annotations.SerializedName
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import tv.vhx.api.RestClient
import tv.vhx.branded.BrandedManager

/** The brand's help center (sections of articles) from the API, for the profile screen. */
class HelpCenterViewModel : ViewModel() {

    /**
     * Every parameter has a default, so Kotlin also makes a no-arg constructor for Gson; fields
     * missing from the JSON keep these values.
     */
    class HelpCenter(val sections: List<HelpCenterSection> = emptyList())

    class HelpCenterSection(val id: Long = 0, val name: String = "", val articles: List<HelpCenterArticle> = emptyList())

    class HelpCenterArticle(val id: Long = 0, val title: String = "", @SerializedName("html_url") val htmlUrl: String? = null)

    /** The sections, once loaded (empty when the help center can't be had). */
    val sections = MutableLiveData<List<HelpCenterSection>>()

    private var request: Disposable? = null

    fun load() {
        // One request per view model: later calls fetch nothing, even after the first one failed.
        if (request != null) return
        // A failure gives an empty list, which hides the help center title instead of showing an
        // error.
        request = RestClient.apiServices.helpCenter(BrandedManager.brandedProductId)
            .map { it.sections }
            .onErrorReturnItem(emptyList())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { list -> sections.value = list }
    }

    /** The web page of the article [articleId]. */
    fun articleUrl(articleId: Long): String? =
        sections.value.orEmpty().flatMap { it.articles }.firstOrNull { it.id == articleId }?.htmlUrl

    override fun onCleared() {
        // A response arriving after the screen has gone is dropped.
        request?.dispose()
    }
}
