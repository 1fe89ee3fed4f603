/*
 * Holds the number format the suite uses for impression revenue. US symbols keep it the same in
 * every device locale, and 1 prints as "1.00".
 */
package com.velvovik.testsuit

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

internal object Formatting {

    /**
     * Dollar revenue of one impression: a dot as decimal separator, at least two fraction digits
     * and up to seven, so 0.00125 stays "0.00125".
     */
    fun revenueFormat(): NumberFormat = DecimalFormat("0.00#####", DecimalFormatSymbols(Locale.US))
}
