/*
 * A no-argument function object bound to a Card that calls click_hints3 each time it is invoked.
 */
package com.weldatro.quiz_flags

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClickHints3Ref(receiver: Card) : Function0<Any?>, FunctionReferenceImpl(0, receiver, Card::class.java, "click_hints3", "click_hints3()V", 0) {
    override fun invoke() { (this.receiver as Card).click_hints3() }
}
