/*
 * Checks the form rules on their own: a Validator over three field validations, how the number
 * fields parse text, the Nano account check, unit conversion with Quantity and the wording of
 * TimeInHours. The tests build real EditTexts on the Robolectric application, so each error is
 * read back from the widget as a screen would show it.
 */
package com.obneren.WeNanoLight.Helpers

import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.obneren.WeNanoLight.Validator.Validator
import com.obneren.WeNanoLight.Validator.field.DoubleEditTextField
import com.obneren.WeNanoLight.Validator.field.EditTextField
import com.obneren.WeNanoLight.Validator.field.IntEditTextField
import com.obneren.WeNanoLight.Validator.validation.DoubleMinimumValidation
import com.obneren.WeNanoLight.Validator.validation.RangeValidation
import com.obneren.WeNanoLight.Validator.validation.RegexValidation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the screens' forms rest on: validations, Nano account checks, units and time. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    /**
     * Needs the Robolectric application as its context, which is why the class runs under
     * RobolectricTestRunner.
     */
    private fun edit(text: String) = EditText(RuntimeEnvironment.getApplication()).apply { setText(text) }

    @Test
    fun validatorRunsEveryValidationAndMarksEachFailingField() {
        val name = edit("")
        val payout = edit("0.00001")
        val range = edit("50")
        val validator = Validator(listOf(
            RegexValidation(EditTextField(name), "^.{1,20}$", "name"),
            DoubleMinimumValidation(DoubleEditTextField(EditTextField(payout)), 0.0001, "payout"),
            RangeValidation(IntEditTextField(EditTextField(range)), 10, 10000, "range")))
        // Every validation runs, not just those up to the first failure. The empty name fails the
        // 1 to 20 characters rule, and 0.00001 is below the 0.0001 minimum, so both fields carry
        // their message.
        assertFalse(validator.validate())
        assertEquals("name", name.error)
        assertEquals("payout", payout.error)
        // 50 lies between 10 and 10000, so the range field is left unmarked.
        assertNull(range.error)

        // Both bounds count as inside: 0.0001 equals the minimum and 10000 equals the maximum, and
        // "Corner" has 6 characters.
        name.setText("Corner"); payout.setText("0.0001"); range.setText("10000")
        assertTrue(validator.validate())
    }

    @Test
    fun numberFieldsReadBlankAndDecimalsAsTheFormsExpect() {
        // A lone point is not a number, so the double field gives null rather than 0.
        assertNull(DoubleEditTextField(EditTextField(edit("."))).value)
        // A decimal in an int field reads as 0, not null, so a range check on it compares 0
        // against its bounds.
        assertEquals(0, IntEditTextField(EditTextField(edit("2.5"))).value)
        assertNull(IntEditTextField(EditTextField(edit(" "))).value)
        // 9 is one below the minimum of 10.
        assertFalse(RangeValidation(IntEditTextField(EditTextField(edit("9"))), 10, 10000, "range").validate())
    }

    @Test
    fun accountValidatorTellsNanoAccountsApart() {
        val account = "nano_1natrium1o3z5519ifou7xii8crpxpk8y65qmkih8e8bpsjri651oza8imdd"
        assertTrue(AccountValidator.isAccountValid(account))
        // The xrb_ prefix is accepted with the same body.
        assertTrue(AccountValidator.isAccountValid(account.replace("nano_", "xrb_")))
        // One character fewer makes the account invalid, so its length is checked.
        assertFalse(AccountValidator.isAccountValid(account.dropLast(1)))
        assertFalse(AccountValidator.isAccountValid("btc_" + account.drop(5)))
    }

    @Test
    fun quantitiesConvertThroughTheBaseUnit() {
        // 2 hours is 2 × 3,600,000 ms = 7,200,000 ms, exact with a zero delta.
        assertEquals(7200000.0, Quantity(2.0, Time.hour).to(Time.millisecond).amount, 0.0)
        // 60 + 30 = 90 minutes; the sum goes through the base unit, so a small delta is allowed.
        assertEquals(90.0, (Quantity(1.0, Time.hour) + Quantity(30.0, Time.minute)).to(Time.minute).amount, 1e-9)
        // The difference keeps the left operand's unit, hours.
        assertEquals(Time.hour, (Quantity(1.0, Time.hour) - Quantity(30.0, Time.minute)).unit)
    }

    @Test
    fun timeLeftReadsAsDaysHoursOrNow() {
        // 50 hours shows as whole days: 50 / 24 gives 2.
        assertEquals("2 days", TimeInHours(50, 0, 0).toString())
        // 24 hours still shows as hours and minutes, with the minutes padded to two digits.
        assertEquals("24h, 05m", TimeInHours(24, 5, 0).toString())
        // Nine seconds with no hours or minutes reads as "now".
        assertEquals("now", TimeInHours(0, 0, 9).toString())
        assertEquals("01m, 05s", TimeInHours(0, 1, 5).toString())
    }
}
