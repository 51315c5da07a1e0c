/*
 * Lists the brand's collections found by searching a metadata parent name, in a sheet titled with
 * that name. A caller builds it with newInstance, and startObserving runs the search into the
 * SearchAdapter, which works before or after the view exists. onViewCreated binds the list and
 * makes a selected collection open as a CollectionFragment. The one search request lives in
 * disposable and ends in onDestroy.
 */
package tv.vhx.video.metadata

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.Metadata
import tv.vhx.branded.BrandedManager
import tv.vhx.collection.CollectionFragment
import tv.vhx.search.SearchAdapter
import tv.vhx.util.SafeLinearLayoutManager

/**
 * A sheet over a collection listing the collections a tag names (a search of the brand's
 * collections by the tag); a tapped one opens.
 */
class MetadataSearchFragment : BaseFragment() {

    companion object {
        private const val NAME_EXTRA = "MetadataSearch.name"
        private const val COLLECTION_ID_EXTRA = "MetadataSearch.collectionId"

        /**
         * Stores the metadata's parentName as the search text; the collection id key is left out
         * when it is null.
         */
        fun newInstance(metadata: Metadata, collectionId: Long?) = MetadataSearchFragment().apply {
            arguments = Bundle().apply {
                putString(NAME_EXTRA, metadata.parentName)
                collectionId?.let { putLong(COLLECTION_ID_EXTRA, it) }
            }
        }
    }

    private val adapter = SearchAdapter()
    private var disposable: Disposable? = null

    /** Starts the search, so results can be on their way while the sheet animates in. */
    fun startObserving() {
        val name = arguments?.getString(NAME_EXTRA).orEmpty()
        val shownCollectionId = arguments?.getLong(COLLECTION_ID_EXTRA, 0L)
        // The adapter shows its searching stage until setData replaces it with results.
        adapter.stage = SearchAdapter.Stage.SEARCHING
        // Calling this again drops the earlier search, so only the latest result reaches the
        // adapter.
        disposable?.dispose()
        disposable = VimeoOTTApiClient.product(BrandedManager.brandedProduct).searchCollections(name)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                // The collection on screen is left out: the sheet lists where else the tag leads.
                onSuccess = { page -> adapter.setData(page.items.filter { it.id != shownCollectionId }) },
                onError = { adapter.setData(emptyList()) }
            )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_metadata_search, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findViewById<TextView>(R.id.metadata_search_title)?.text = arguments?.getString(NAME_EXTRA)
        findViewById<RecyclerView>(R.id.metadata_search_list)?.let {
            it.layoutManager = SafeLinearLayoutManager(view.context)
            it.adapter = adapter
        }
        // Only a Selected result that holds a collection navigates; the collection's id is passed
        // as the navigation tag.
        adapter.onItemSelected = { result ->
            if (result is SearchAdapter.SearchItemSelectedResult.Selected) {
                (result.item as? tv.vhx.api.models.collection.Collection)?.let { collection ->
                    homeActivity?.navigateToFragment(CollectionFragment.newInstance(collection), collection.id.toString())
                }
            }
        }
    }

    override fun onDestroy() {
        // Ends the search in onDestroy rather than onDestroyView, since the search belongs to the
        // fragment and may start before any view exists.
        disposable?.dispose()
        super.onDestroy()
    }
}
