/*
 * Declares a one-method callback interface whose method takes no arguments and returns nothing.
 */
package com.welneria.framework.listener

interface ModificationListener {
    /**
     * With no parameters, implementers learn only that a modification occurred, not what changed.
     */
    fun modified()
}
