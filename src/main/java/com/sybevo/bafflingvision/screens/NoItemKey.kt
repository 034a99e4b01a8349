package com.sybevo.bafflingvision.screens

object NoItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every input, so no key is supplied.
     */
    override fun invoke(item: Any?): Nothing? = null
}
