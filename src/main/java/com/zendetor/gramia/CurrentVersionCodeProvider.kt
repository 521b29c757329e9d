/*
 * Adapts the activity's getCurrentVersionCode into a callable Long-returning function.
 */
package com.zendetor.gramia

class CurrentVersionCodeProvider(private val owner: MainActivity) : () -> Long {
    override fun invoke(): Long = owner.getCurrentVersionCode()
}
