/*
 * The content slots that `ComposableSingletons$MainActivityKt` wraps. They belong to screens this
 * project does not hold, so each is an empty block of the function shape its field casts to
 * (RowScope or ColumnScope receiver, or none) and draws nothing.
 */
package com.selvinex.guardian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

/**
 * Row slot: invoke takes a RowScope receiver, a Composer and an Int, reads none of them and
 * returns Unit, so calling it changes nothing.
 */
internal class `ComposableSingletons$MainActivityKt$1` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$1`() }
}

/**
 * Takes a RowScope receiver plus a Composer and an Int; none of the three is read.
 */
internal class `ComposableSingletons$MainActivityKt$2` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$2`() }
}

/**
 * Row shape again: invoke touches no argument, so the Composer records nothing from it.
 */
internal class `ComposableSingletons$MainActivityKt$3` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$3`() }
}

/**
 * Has no fields, so its INSTANCE can serve any row call without carrying state.
 */
internal class `ComposableSingletons$MainActivityKt$4` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$4`() }
}

/**
 * RowScope receiver, Composer and Int all go unread; invoke simply returns Unit.
 */
internal class `ComposableSingletons$MainActivityKt$5` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$5`() }
}

/**
 * Column slot: the ColumnScope receiver, the Composer and the Int are ignored, and invoke returns
 * Unit.
 */
internal class `ComposableSingletons$MainActivityKt$6` : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p0: ColumnScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$6`() }
}

/**
 * Column shape: a call with any ColumnScope, Composer and Int has no effect.
 */
internal class `ComposableSingletons$MainActivityKt$7` : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p0: ColumnScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$7`() }
}

/**
 * No receiver: only a Composer and an Int are passed in, and invoke ignores both.
 */
internal class `ComposableSingletons$MainActivityKt$8` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$8`() }
}

/**
 * Row-receiver slot whose invoke returns Unit without reading any argument.
 */
internal class `ComposableSingletons$MainActivityKt$9` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$9`() }
}

/**
 * Two-argument shape with no scope; the Composer is never called, so nothing is recorded in it.
 */
internal class `ComposableSingletons$MainActivityKt$10` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$10`() }
}

/**
 * Takes a RowScope, a Composer and an Int and uses none of them.
 */
internal class `ComposableSingletons$MainActivityKt$11` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$11`() }
}

/**
 * Row shape: a stateless class, so its single INSTANCE is shared by every call.
 */
internal class `ComposableSingletons$MainActivityKt$12` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$12`() }
}

/**
 * RowScope receiver ignored along with the Composer and Int; Unit is returned.
 */
internal class `ComposableSingletons$MainActivityKt$13` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$13`() }
}

/**
 * Row slot identical in behaviour to the first one: no argument is read.
 */
internal class `ComposableSingletons$MainActivityKt$14` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$14`() }
}

/**
 * No scope receiver: the Composer and the Int pass through unread.
 */
internal class `ComposableSingletons$MainActivityKt$15` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$15`() }
}

/**
 * Composer-and-Int shape; invoke makes no call on the Composer and returns Unit.
 */
internal class `ComposableSingletons$MainActivityKt$16` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$16`() }
}

/**
 * Receiverless slot: both arguments are ignored, and the call has no effect.
 */
internal class `ComposableSingletons$MainActivityKt$17` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$17`() }
}

/**
 * Same two-argument shape as slot 8; nothing is read and Unit is returned.
 */
internal class `ComposableSingletons$MainActivityKt$18` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$18`() }
}

/**
 * RowScope receiver slot whose invoke leaves all three arguments untouched.
 */
internal class `ComposableSingletons$MainActivityKt$19` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$19`() }
}

/**
 * ColumnScope receiver, Composer and Int all go unread in invoke.
 */
internal class `ComposableSingletons$MainActivityKt$20` : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p0: ColumnScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$20`() }
}

/**
 * Column shape: stateless, so the shared INSTANCE is reusable for any column call.
 */
internal class `ComposableSingletons$MainActivityKt$21` : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p0: ColumnScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$21`() }
}

/**
 * Takes a ColumnScope receiver but reads neither it nor the Composer or Int.
 */
internal class `ComposableSingletons$MainActivityKt$22` : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p0: ColumnScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$22`() }
}

/**
 * No receiver: invoke ignores its Composer and Int and returns Unit.
 */
internal class `ComposableSingletons$MainActivityKt$23` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$23`() }
}

/**
 * Two-argument slot; the Composer gets no calls from it.
 */
internal class `ComposableSingletons$MainActivityKt$24` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$24`() }
}

/**
 * Column slot like slot 6: no argument is used.
 */
internal class `ComposableSingletons$MainActivityKt$25` : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p0: ColumnScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$25`() }
}

/**
 * ColumnScope shape whose invoke returns Unit straight away.
 */
internal class `ComposableSingletons$MainActivityKt$26` : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p0: ColumnScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$26`() }
}

/**
 * Row slot: the RowScope, Composer and Int are accepted and ignored.
 */
internal class `ComposableSingletons$MainActivityKt$27` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$27`() }
}

/**
 * Column receiver slot; invoke reads none of its three arguments.
 */
internal class `ComposableSingletons$MainActivityKt$28` : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p0: ColumnScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$28`() }
}

/**
 * ColumnScope shape with no fields, so its INSTANCE holds no state.
 */
internal class `ComposableSingletons$MainActivityKt$29` : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p0: ColumnScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$29`() }
}

/**
 * Column slot whose call has no effect on the Composer it is given.
 */
internal class `ComposableSingletons$MainActivityKt$30` : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p0: ColumnScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$30`() }
}

/**
 * Takes a ColumnScope receiver, a Composer and an Int; all go unused.
 */
internal class `ComposableSingletons$MainActivityKt$31` : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p0: ColumnScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$31`() }
}

/**
 * RowScope receiver slot that returns Unit without reading anything.
 */
internal class `ComposableSingletons$MainActivityKt$32` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$32`() }
}

/**
 * Row shape: no argument is read, so nothing is recorded in the Composer.
 */
internal class `ComposableSingletons$MainActivityKt$33` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$33`() }
}

/**
 * No receiver: the Composer and the Int are its only arguments, and both are ignored.
 */
internal class `ComposableSingletons$MainActivityKt$34` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$34`() }
}

/**
 * Two-argument slot; invoke makes no use of either argument.
 */
internal class `ComposableSingletons$MainActivityKt$35` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$35`() }
}

/**
 * RowScope, Composer and Int all go unread; the result is Unit.
 */
internal class `ComposableSingletons$MainActivityKt$36` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$36`() }
}

/**
 * Row slot with no fields; its shared INSTANCE keeps no state.
 */
internal class `ComposableSingletons$MainActivityKt$37` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$37`() }
}

/**
 * Receiverless shape whose invoke never calls the Composer.
 */
internal class `ComposableSingletons$MainActivityKt$38` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$38`() }
}

/**
 * Row receiver slot, the same as slot 1 in behaviour.
 */
internal class `ComposableSingletons$MainActivityKt$39` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$39`() }
}

/**
 * Takes a RowScope receiver and ignores it along with the Composer and Int.
 */
internal class `ComposableSingletons$MainActivityKt$40` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$40`() }
}

/**
 * Row shape: a call with any arguments returns Unit and changes nothing.
 */
internal class `ComposableSingletons$MainActivityKt$41` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$41`() }
}

/**
 * RowScope slot whose invoke touches none of its three arguments.
 */
internal class `ComposableSingletons$MainActivityKt$42` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$42`() }
}

/**
 * Row slot; the Composer is passed in but receives no calls.
 */
internal class `ComposableSingletons$MainActivityKt$43` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$43`() }
}

/**
 * Row-receiver shape, stateless, with all arguments ignored.
 */
internal class `ComposableSingletons$MainActivityKt$44` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$44`() }
}

/**
 * No receiver: the Composer and the Int go unused, and Unit is returned.
 */
internal class `ComposableSingletons$MainActivityKt$45` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$45`() }
}

/**
 * Two-argument slot whose call has no effect.
 */
internal class `ComposableSingletons$MainActivityKt$46` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$46`() }
}

/**
 * RowScope receiver slot that reads no argument.
 */
internal class `ComposableSingletons$MainActivityKt$47` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$47`() }
}

/**
 * Composer-and-Int shape; invoke ignores both arguments.
 */
internal class `ComposableSingletons$MainActivityKt$48` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$48`() }
}

/**
 * Row slot: its RowScope, Composer and Int are all left unread.
 */
internal class `ComposableSingletons$MainActivityKt$49` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$49`() }
}

/**
 * Receiverless slot; nothing is recorded in the Composer it is given.
 */
internal class `ComposableSingletons$MainActivityKt$50` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$50`() }
}

/**
 * Two-argument shape, the same as slot 8: no argument is used.
 */
internal class `ComposableSingletons$MainActivityKt$51` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$51`() }
}

/**
 * Row-receiver slot whose invoke just returns Unit.
 */
internal class `ComposableSingletons$MainActivityKt$52` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$52`() }
}

/**
 * Row shape with no fields, so its INSTANCE is shared without state.
 */
internal class `ComposableSingletons$MainActivityKt$53` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$53`() }
}

/**
 * Takes a RowScope, a Composer and an Int, and uses none of them.
 */
internal class `ComposableSingletons$MainActivityKt$54` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$54`() }
}

/**
 * RowScope slot; a call leaves the Composer untouched.
 */
internal class `ComposableSingletons$MainActivityKt$55` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$55`() }
}

/**
 * No receiver: invoke reads neither the Composer nor the Int.
 */
internal class `ComposableSingletons$MainActivityKt$56` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$56`() }
}

/**
 * Row slot identical in behaviour to slot 1.
 */
internal class `ComposableSingletons$MainActivityKt$57` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$57`() }
}

/**
 * RowScope receiver ignored along with both other arguments.
 */
internal class `ComposableSingletons$MainActivityKt$58` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$58`() }
}

/**
 * Row shape whose invoke returns Unit without reading anything.
 */
internal class `ComposableSingletons$MainActivityKt$59` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$59`() }
}

/**
 * Row-receiver slot; the Composer gets no calls from it.
 */
internal class `ComposableSingletons$MainActivityKt$60` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$60`() }
}

/**
 * Row slot, stateless, with all three arguments unused.
 */
internal class `ComposableSingletons$MainActivityKt$61` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$61`() }
}

/**
 * Two-argument slot with no receiver; both arguments are ignored.
 */
internal class `ComposableSingletons$MainActivityKt$62` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$62`() }
}

/**
 * Composer-and-Int shape whose call has no effect.
 */
internal class `ComposableSingletons$MainActivityKt$63` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$63`() }
}

/**
 * Receiverless slot; invoke returns Unit immediately.
 */
internal class `ComposableSingletons$MainActivityKt$64` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$64`() }
}

/**
 * No scope: the Composer and the Int pass through unread.
 */
internal class `ComposableSingletons$MainActivityKt$65` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$65`() }
}

/**
 * RowScope receiver slot that uses none of its arguments.
 */
internal class `ComposableSingletons$MainActivityKt$66` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$66`() }
}

/**
 * Two-argument shape; nothing is recorded in the Composer.
 */
internal class `ComposableSingletons$MainActivityKt$67` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$67`() }
}

/**
 * Row slot: the RowScope, Composer and Int all go unread.
 */
internal class `ComposableSingletons$MainActivityKt$68` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$68`() }
}

/**
 * Row shape with no fields, so its INSTANCE carries no state.
 */
internal class `ComposableSingletons$MainActivityKt$69` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$69`() }
}

/**
 * RowScope slot whose invoke just returns Unit.
 */
internal class `ComposableSingletons$MainActivityKt$70` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$70`() }
}

/**
 * Column slot: the ColumnScope, Composer and Int are ignored.
 */
internal class `ComposableSingletons$MainActivityKt$71` : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p0: ColumnScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$71`() }
}

/**
 * No receiver: invoke ignores the Composer and the Int.
 */
internal class `ComposableSingletons$MainActivityKt$72` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$72`() }
}

/**
 * Two-argument slot, the same as slot 8 in behaviour.
 */
internal class `ComposableSingletons$MainActivityKt$73` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$73`() }
}

/**
 * ColumnScope receiver slot that reads no argument.
 */
internal class `ComposableSingletons$MainActivityKt$74` : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(p0: ColumnScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$74`() }
}

/**
 * Receiverless shape; the Composer receives no calls.
 */
internal class `ComposableSingletons$MainActivityKt$75` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$75`() }
}

/**
 * Composer-and-Int slot whose call changes nothing.
 */
internal class `ComposableSingletons$MainActivityKt$76` : Function2<Composer, Int, Unit> {
    override fun invoke(p0: Composer, p1: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$76`() }
}

/**
 * Row slot: all three arguments are accepted and ignored.
 */
internal class `ComposableSingletons$MainActivityKt$77` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$77`() }
}

/**
 * RowScope shape, stateless, sharing one INSTANCE across calls.
 */
internal class `ComposableSingletons$MainActivityKt$78` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$78`() }
}

/**
 * Row-receiver slot whose invoke returns Unit without reading anything.
 */
internal class `ComposableSingletons$MainActivityKt$79` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$79`() }
}

/**
 * Row slot; the Composer passed in gets no calls.
 */
internal class `ComposableSingletons$MainActivityKt$80` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$80`() }
}

/**
 * RowScope receiver, Composer and Int all unused.
 */
internal class `ComposableSingletons$MainActivityKt$81` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$81`() }
}

/**
 * Row shape, the same as slot 1: a call has no effect.
 */
internal class `ComposableSingletons$MainActivityKt$82` : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(p0: RowScope, p1: Composer, p2: Int) = Unit
    companion object { @JvmField val INSTANCE = `ComposableSingletons$MainActivityKt$82`() }
}
