/*
 * Singleton function that returns null for every item, whatever its type.
 */
package com.sybevo.bafflingvision.screens

object NoContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
