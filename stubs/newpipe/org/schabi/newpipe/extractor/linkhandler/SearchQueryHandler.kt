/* Stand-in for the NewPipe extractor library: see ../Extractor.kt. */
package org.schabi.newpipe.extractor.linkhandler

class SearchQueryHandler(val searchString: String)

class SearchQueryHandlerFactory {
    fun fromQuery(query: String) = SearchQueryHandler(query)
}
