/*
 * A no-argument function object bound to a Card that calls click_showanswer each time it is
 * invoked.
 */
package com.weldatro.quiz_flags

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClickShowanswerRef(receiver: Card) : Function0<Any?>, FunctionReferenceImpl(0, receiver, Card::class.java, "click_showanswer", "click_showanswer()V", 0) {
    override fun invoke() { (this.receiver as Card).click_showanswer() }
}
