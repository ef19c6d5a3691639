/* Stand-in for the NewPipe extractor library: see ../Extractor.kt. */
package org.schabi.newpipe.extractor.search

import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.ListExtractor
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler

class SearchInfo(val relatedItems: List<InfoItem>, val nextPage: Page?) {
    companion object {
        /**
         * Answers from the local catalogue, where NewPipe's getInfo fetches results over the
         * network.
         */
        @JvmStatic
        fun getInfo(service: StreamingService, query: SearchQueryHandler): SearchInfo =
            service.search(query, null).let { SearchInfo(it.items, it.nextPage) }

        @JvmStatic
        fun getMoreItems(service: StreamingService, query: SearchQueryHandler, page: Page): ListExtractor.InfoItemsPage<InfoItem> =
            service.search(query, page)
    }
}
