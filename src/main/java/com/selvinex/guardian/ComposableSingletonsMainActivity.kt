/*
 * Keeps one shared composable lambda object per field, so callers can hand the same instance to a
 * composable content slot on every composition. Each field calls composableLambdaInstance with an
 * integer key, a tracked flag of false and the INSTANCE of one numbered lambda class. It then
 * casts the result to the function shape the slot expects: no receiver, a RowScope receiver or a
 * ColumnScope receiver. The fields share no mutable state, read none of each other and need no
 * call order; Kotlin builds all of them together the first time any one is read.
 */
package com.selvinex.guardian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances for MainActivity; each wraps one of the numbered lambda classes.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MainActivityKt` {
    /**
     * The integer goes to the key parameter and is different on every field, and false goes to
     * tracked on every field; nothing here replaces the block afterward. Composer and Int in the
     * cast are the composer and change flags Compose passes to each composable call. Generic
     * arguments are erased at run time, so the cast only checks that the object is a Function3,
     * not that it expects a RowScope; the Suppress annotation on the object silences that
     * unchecked cast.
     */
    internal val lambda_1 = composableLambdaInstance(
        2005525148,
        false,
        `ComposableSingletons$MainActivityKt$1`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_N does not in general wrap class $N: this field wraps $12. Across the object, each
     * suffix from 1 to 82 is wrapped by exactly one field, so find a lambda's body by reading the
     * class name in the initializer, not by the field number.
     */
    internal val lambda_2 = composableLambdaInstance(
        -992987234,
        false,
        `ComposableSingletons$MainActivityKt$12`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * First receiverless field, typed as a Function2 of composer and change flags; it fits slots
     * whose content block takes no scope, unlike the RowScope and ColumnScope fields, which carry
     * the receiver as an extra first argument.
     */
    internal val lambda_3 = composableLambdaInstance(
        1281013923,
        false,
        `ComposableSingletons$MainActivityKt$23`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_4 = composableLambdaInstance(
        1929241380,
        false,
        `ComposableSingletons$MainActivityKt$34`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_5 = composableLambdaInstance(
        -965051980,
        false,
        `ComposableSingletons$MainActivityKt$45`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_6 = composableLambdaInstance(
        1971309433,
        false,
        `ComposableSingletons$MainActivityKt$56`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_7 = composableLambdaInstance(
        96916875,
        false,
        `ComposableSingletons$MainActivityKt$67`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    /**
     * The first nine fields wrap suffixes 1, 12, 23, 34, 45, 56, 67 and 78, each 11 above the
     * last, and then 82 in the next field; the remaining fields walk the other suffixes in
     * ascending order.
     */
    internal val lambda_8 = composableLambdaInstance(
        1352102577,
        false,
        `ComposableSingletons$MainActivityKt$78`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * lambda_9 takes $82, the highest suffix, so the final field, lambda_82, wraps $81 rather than
     * $82.
     */
    internal val lambda_9 = composableLambdaInstance(
        -1512958077,
        false,
        `ComposableSingletons$MainActivityKt$82`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * From here the wrapped suffix trails the field number by 8: lambda_10 through lambda_19 wrap
     * $2 through $11, and the gap shrinks by one each time a suffix already used by the first nine
     * fields is skipped.
     */
    internal val lambda_10 = composableLambdaInstance(
        750823180,
        false,
        `ComposableSingletons$MainActivityKt$2`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_11 = composableLambdaInstance(
        -1317830697,
        false,
        `ComposableSingletons$MainActivityKt$3`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_12 = composableLambdaInstance(
        -1834358195,
        false,
        `ComposableSingletons$MainActivityKt$4`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_13 = composableLambdaInstance(
        891872260,
        false,
        `ComposableSingletons$MainActivityKt$5`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * First ColumnScope field: the receiver is passed as the first argument, so this instance
     * belongs in slots whose content block runs inside a column scope, where the column-only
     * modifiers of the receiver are in reach.
     */
    internal val lambda_14 = composableLambdaInstance(
        1409609810,
        false,
        `ComposableSingletons$MainActivityKt$6`.INSTANCE
    ) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_15 = composableLambdaInstance(
        343910153,
        false,
        `ComposableSingletons$MainActivityKt$7`.INSTANCE
    ) as Function3<ColumnScope, Composer, Int, Unit>
    /**
     * Each initializer reads only an INSTANCE from a separate class and never another field of
     * this object, so declaration order only sets creation order; inserting or moving a field
     * changes nothing that another field depends on.
     */
    internal val lambda_16 = composableLambdaInstance(
        -949525286,
        false,
        `ComposableSingletons$MainActivityKt$8`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_17 = composableLambdaInstance(
        870346749,
        false,
        `ComposableSingletons$MainActivityKt$9`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_18 = composableLambdaInstance(
        2072072675,
        false,
        `ComposableSingletons$MainActivityKt$10`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_19 = composableLambdaInstance(
        401135009,
        false,
        `ComposableSingletons$MainActivityKt$11`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * $12 was taken by lambda_2, so the gap drops to 7 here: lambda_20 through lambda_29 wrap $13
     * through $22.
     */
    internal val lambda_20 = composableLambdaInstance(
        -192557723,
        false,
        `ComposableSingletons$MainActivityKt$13`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_21 = composableLambdaInstance(
        754480163,
        false,
        `ComposableSingletons$MainActivityKt$14`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_22 = composableLambdaInstance(
        -1909073794,
        false,
        `ComposableSingletons$MainActivityKt$15`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_23 = composableLambdaInstance(
        -1435554851,
        false,
        `ComposableSingletons$MainActivityKt$16`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_24 = composableLambdaInstance(
        1367017786,
        false,
        `ComposableSingletons$MainActivityKt$17`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_25 = composableLambdaInstance(
        -661704472,
        false,
        `ComposableSingletons$MainActivityKt$18`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_26 = composableLambdaInstance(
        1307838481,
        false,
        `ComposableSingletons$MainActivityKt$19`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_27 = composableLambdaInstance(
        2101948710,
        false,
        `ComposableSingletons$MainActivityKt$20`.INSTANCE
    ) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_28 = composableLambdaInstance(
        1036249053,
        false,
        `ComposableSingletons$MainActivityKt$21`.INSTANCE
    ) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_29 = composableLambdaInstance(
        479246688,
        false,
        `ComposableSingletons$MainActivityKt$22`.INSTANCE
    ) as Function3<ColumnScope, Composer, Int, Unit>
    /**
     * $23 went to lambda_3, so the gap is now 6: lambda_30 through lambda_39 wrap $24 through $33.
     */
    internal val lambda_30 = composableLambdaInstance(
        644635569,
        false,
        `ComposableSingletons$MainActivityKt$24`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_31 = composableLambdaInstance(
        -70095520,
        false,
        `ComposableSingletons$MainActivityKt$25`.INSTANCE
    ) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_32 = composableLambdaInstance(
        1443221172,
        false,
        `ComposableSingletons$MainActivityKt$26`.INSTANCE
    ) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_33 = composableLambdaInstance(
        -401812166,
        false,
        `ComposableSingletons$MainActivityKt$27`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_34 = composableLambdaInstance(
        -1664119854,
        false,
        `ComposableSingletons$MainActivityKt$28`.INSTANCE
    ) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_35 = composableLambdaInstance(
        -1578518464,
        false,
        `ComposableSingletons$MainActivityKt$29`.INSTANCE
    ) as Function3<ColumnScope, Composer, Int, Unit>
    /**
     * Because each field is a single stored object, every read returns the same reference, so a
     * composable receiving it sees an unchanged content parameter from one composition to the
     * next.
     */
    internal val lambda_36 = composableLambdaInstance(
        -319492521,
        false,
        `ComposableSingletons$MainActivityKt$30`.INSTANCE
    ) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_37 = composableLambdaInstance(
        -599977280,
        false,
        `ComposableSingletons$MainActivityKt$31`.INSTANCE
    ) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_38 = composableLambdaInstance(
        949734279,
        false,
        `ComposableSingletons$MainActivityKt$32`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_39 = composableLambdaInstance(
        -88070910,
        false,
        `ComposableSingletons$MainActivityKt$33`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * $34 belongs to lambda_4, leaving a gap of 5: lambda_40 through lambda_49 wrap $35 through
     * $44.
     */
    internal val lambda_40 = composableLambdaInstance(
        -1102836799,
        false,
        `ComposableSingletons$MainActivityKt$35`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_41 = composableLambdaInstance(
        1077088351,
        false,
        `ComposableSingletons$MainActivityKt$36`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_42 = composableLambdaInstance(
        -100974838,
        false,
        `ComposableSingletons$MainActivityKt$37`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_43 = composableLambdaInstance(
        539721088,
        false,
        `ComposableSingletons$MainActivityKt$38`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_44 = composableLambdaInstance(
        1386541031,
        false,
        `ComposableSingletons$MainActivityKt$39`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_45 = composableLambdaInstance(
        686458576,
        false,
        `ComposableSingletons$MainActivityKt$40`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_46 = composableLambdaInstance(
        -1167988341,
        false,
        `ComposableSingletons$MainActivityKt$41`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_47 = composableLambdaInstance(
        1339109133,
        false,
        `ComposableSingletons$MainActivityKt$42`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_48 = composableLambdaInstance(
        351940755,
        false,
        `ComposableSingletons$MainActivityKt$43`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_49 = composableLambdaInstance(
        195960213,
        false,
        `ComposableSingletons$MainActivityKt$44`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * After skipping $45, used by lambda_5, the gap is 4: lambda_50 through lambda_59 wrap $46
     * through $55.
     */
    internal val lambda_50 = composableLambdaInstance(
        -2087022309,
        false,
        `ComposableSingletons$MainActivityKt$46`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_51 = composableLambdaInstance(
        1423803128,
        false,
        `ComposableSingletons$MainActivityKt$47`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_52 = composableLambdaInstance(
        296805922,
        false,
        `ComposableSingletons$MainActivityKt$48`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_53 = composableLambdaInstance(
        -177872220,
        false,
        `ComposableSingletons$MainActivityKt$49`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_54 = composableLambdaInstance(
        1577227047,
        false,
        `ComposableSingletons$MainActivityKt$50`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_55 = composableLambdaInstance(
        -1847827970,
        false,
        `ComposableSingletons$MainActivityKt$51`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_56 = composableLambdaInstance(
        909868562,
        false,
        `ComposableSingletons$MainActivityKt$52`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_57 = composableLambdaInstance(
        968539565,
        false,
        `ComposableSingletons$MainActivityKt$53`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_58 = composableLambdaInstance(
        85241829,
        false,
        `ComposableSingletons$MainActivityKt$54`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_59 = composableLambdaInstance(
        -144483826,
        false,
        `ComposableSingletons$MainActivityKt$55`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * $56 is held by lambda_6, so the gap is 3: lambda_60 through lambda_69 wrap $57 through $66.
     */
    internal val lambda_60 = composableLambdaInstance(
        281241669,
        false,
        `ComposableSingletons$MainActivityKt$57`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_61 = composableLambdaInstance(
        -327457874,
        false,
        `ComposableSingletons$MainActivityKt$58`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_62 = composableLambdaInstance(
        2127499122,
        false,
        `ComposableSingletons$MainActivityKt$59`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_63 = composableLambdaInstance(
        1101457543,
        false,
        `ComposableSingletons$MainActivityKt$60`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_64 = composableLambdaInstance(
        -682679328,
        false,
        `ComposableSingletons$MainActivityKt$61`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Every field is internal, so only code compiled in the same module can read these instances.
     */
    internal val lambda_65 = composableLambdaInstance(
        542069135,
        false,
        `ComposableSingletons$MainActivityKt$62`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_66 = composableLambdaInstance(
        -363501535,
        false,
        `ComposableSingletons$MainActivityKt$63`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_67 = composableLambdaInstance(
        -75339190,
        false,
        `ComposableSingletons$MainActivityKt$64`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_68 = composableLambdaInstance(
        711212910,
        false,
        `ComposableSingletons$MainActivityKt$65`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_69 = composableLambdaInstance(
        1697028841,
        false,
        `ComposableSingletons$MainActivityKt$66`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * $67 went to lambda_7, so the gap is 2: lambda_70 through lambda_79 wrap $68 through $77.
     */
    internal val lambda_70 = composableLambdaInstance(
        -1205551680,
        false,
        `ComposableSingletons$MainActivityKt$68`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_71 = composableLambdaInstance(
        -2068556092,
        false,
        `ComposableSingletons$MainActivityKt$69`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_72 = composableLambdaInstance(
        -1822402539,
        false,
        `ComposableSingletons$MainActivityKt$70`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * One of thirteen ColumnScope fields: lambda_14, 15, 27, 28, 29, 31, 32, 34, 35, 36, 37, 73
     * and 76. Every other Function3 field takes a RowScope, and all remaining fields are
     * receiverless Function2 blocks.
     */
    internal val lambda_73 = composableLambdaInstance(
        775626754,
        false,
        `ComposableSingletons$MainActivityKt$71`.INSTANCE
    ) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_74 = composableLambdaInstance(
        1632236328,
        false,
        `ComposableSingletons$MainActivityKt$72`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_75 = composableLambdaInstance(
        1074252265,
        false,
        `ComposableSingletons$MainActivityKt$73`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_76 = composableLambdaInstance(
        1405497397,
        false,
        `ComposableSingletons$MainActivityKt$74`.INSTANCE
    ) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_77 = composableLambdaInstance(
        -1789700212,
        false,
        `ComposableSingletons$MainActivityKt$75`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_78 = composableLambdaInstance(
        -1960539669,
        false,
        `ComposableSingletons$MainActivityKt$76`.INSTANCE
    ) as Function2<Composer, Int, Unit>
    internal val lambda_79 = composableLambdaInstance(
        669752385,
        false,
        `ComposableSingletons$MainActivityKt$77`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * $78 is used by lambda_8, so the gap is 1: lambda_80, lambda_81 and lambda_82 wrap $79, $80
     * and $81, while $82 sits with lambda_9.
     */
    internal val lambda_80 = composableLambdaInstance(
        647169080,
        false,
        `ComposableSingletons$MainActivityKt$79`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_81 = composableLambdaInstance(
        -971676616,
        false,
        `ComposableSingletons$MainActivityKt$80`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * If any wrapped class fails to build its INSTANCE, the whole object fails to initialize and
     * every field becomes unreadable, not just the one being read. The JVM runs this
     * initialization once even when several threads read a field for the first time together.
     */
    internal val lambda_82 = composableLambdaInstance(
        686578177,
        false,
        `ComposableSingletons$MainActivityKt$81`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
}
