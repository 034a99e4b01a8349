package com.sybevo.bafflingvision.screens

object NoArchivedContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every input, so no content type is supplied.
     */
    override fun invoke(item: Any?): Nothing? = null
}
