/*
 * Covers the two registration forms reached from the login screen, the farmer form and
 * AddEmployee2Activity, against the test server. Small helpers type into fields, pick popup items
 * by menu item id, set dates through the picker and submit expecting a field error. After each
 * asynchronous submit the tests wait for a dialog or toast before reading the server's stored
 * farmers, employees and users. The employee form checks phone and Aadhaar numbers as they are
 * typed, so the employee tests wait for those replies before submitting or counting records; place
 * pickers cascade, each popup filled from the level picked above it.
 */
package sk.gov.renrilio

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evsavex.mla.util.SharedPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.AddEmployee2Activity
import sk.gov.renrilio.activities.FarmerRegistrationActivity
import sk.gov.renrilio.activities.LoginActivity
import sk.gov.renrilio.util.Encryption
import stubserver.StubServer
import stubserver.bool
import stubserver.employeeJson
import stubserver.idOf
import stubserver.int
import stubserver.str

/** Self-registration of a farmer and of an employee from the login screen. */
class RegistrationTest : AppTestBase() {

    /** Opens the login screen and follows one of its registration links. */
    private fun <T : Activity> openFromLogin(link: Int): T {
        // startApp runs before the login screen is built; next then returns the activity that the
        // link started, typed as the caller expects.
        startApp()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(link).performClick()
        return next(login)
    }

    private fun type(screen: Activity, id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    /** Taps a selector and picks the popup item with this id. */
    private fun pick(screen: Activity, id: Int, itemId: Int) {
        screen.findViewById<View>(id).performClick()
        idle()
        // Items are chosen by menu item id, not by position, so ids such as 1121 must match the
        // ids the form put in its popup.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(itemId, 0)
        idle()
    }

    /** Taps the date field and sets the date in the picker it opens. */
    private fun pickDate(screen: Activity, id: Int, year: Int, month: Int, day: Int) {
        screen.findViewById<View>(id).performClick()
        idle()
        // Assumes the latest dialog is the DatePickerDialog opened by the tap; the cast fails
        // otherwise.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // updateDate takes a zero-based month, so 2 is March and 4 is May.
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Taps submit and checks the form shows this error on that field. */
    private fun refuses(screen: Activity, field: Int, error: String) {
        screen.findViewById<View>(R.id.submit).performClick()
        idle()
        // error is null when the field has no error, and a null then fails the comparison with the
        // expected message.
        assertEquals(error, screen.findViewById<TextView>(field).error?.toString())
    }

    /**
     * Returns null when no alert dialog has been shown or when it has no message.
     */
    private fun latestDialogMessage() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    @Test
    fun farmerRegistersFromTheLoginScreen() {
        val form: FarmerRegistrationActivity = openFromLogin(R.id.farmerRegister)
        type(form, R.id.name, "Binod Tamang")
        type(form, R.id.guardianName, "Hari Tamang")
        type(form, R.id.aadharNumber, "567856785678")
        type(form, R.id.phoneNumber, "9812345678")
        type(form, R.id.coiNumber, "COI200")
        pick(form, R.id.gender, 1)
        pick(form, R.id.maritalStatus, 2)
        pickDate(form, R.id.dateOfBirth, 1990, 2, 5)
        pick(form, R.id.btnDistrict, 1)
        pick(form, R.id.btnBlock, 11)
        pick(form, R.id.btnGpu, 112)
        // Each place pick fills the next popup: district 1, block 11, GPU 112, then ward 1121,
        // whose label reads "North A-2 Ward 1".
        pick(form, R.id.btnWard, 1121)
        assertEquals("Male", form.findViewById<TextView>(R.id.gender).text.toString())
        assertEquals("North A-2 Ward 1", form.findViewById<TextView>(R.id.btnWard).text.toString())

        form.findViewById<View>(R.id.submit).performClick()
        // The confirmation message holds more than this phrase, so only containment is checked.
        waitUntil { latestDialogMessage()?.contains("Registration received") == true }
        val farmer = server.farmers.all().single { it.str("phoneNumber") == "9812345678" }
        assertEquals("Binod Tamang", farmer.str("firstName"))
        // A self-registered farmer is stored unverified.
        assertEquals(false, farmer.bool("isVerified"))
        assertEquals(1121, farmer.idOf("ward"))
        assertEquals(1, farmer.int("gender"))
        assertEquals(2, farmer.int("maritalStatus"))
        // The picker's 1990, 2, 5 is stored as day-month-year with zero padding, which gives
        // 05-03-1990.
        assertEquals("05-03-1990", farmer.str("dateOfBirth"))
        // The phone number is also kept on the device after registering.
        assertEquals("9812345678", SharedPref.getString(app, "phoneNumber"))

        // The confirmation's positive button closes the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(form.isFinishing)
    }

    @Test
    fun farmerFormRefusesIncompleteDetailsAndARegisteredPhone() {
        val form: FarmerRegistrationActivity = openFromLogin(R.id.farmerRegister)
        // The server's farmer count is kept to prove that no refused submit created a farmer.
        val before = server.farmers.all().size
        type(form, R.id.name, "Binu")
        // Submit reports one field at a time in a fixed order, so each step fixes the field just
        // refused and the next submit reaches the following check.
        refuses(form, R.id.name, "Name too Short")
        type(form, R.id.name, "Binod Tamang")
        type(form, R.id.phoneNumber, "981234567")
        refuses(form, R.id.phoneNumber, "Phone number must be 10 digit")
        // This is the phone number of an existing farmer: it passes the form's own checks, and
        // only the server refuses it below.
        type(form, R.id.phoneNumber, "9000000100")
        type(form, R.id.aadharNumber, "56785678567")
        refuses(form, R.id.aadharNumber, "Aadhar number must be 12 digit")
        type(form, R.id.aadharNumber, "567856785678")
        refuses(form, R.id.gender, "Please select Gender")
        pick(form, R.id.gender, 1)
        refuses(form, R.id.dateOfBirth, "Oho... Did you forget to select your Date of Birth?")
        pickDate(form, R.id.dateOfBirth, 1990, 2, 5)
        refuses(form, R.id.btnDistrict, "District select garnu parcha")
        pick(form, R.id.btnDistrict, 1)
        refuses(form, R.id.btnBlock, "Block select garnu birsinu bhayecha")
        pick(form, R.id.btnBlock, 11)
        // A GPU is picked but no ward, so the next refusal is on the ward.
        pick(form, R.id.btnGpu, 112)
        refuses(form, R.id.btnWard, "Ward select garnu birsinu bhayecha")
        assertEquals(before, server.farmers.all().size)

        // Complete, but the phone number belongs to a registered farmer: the server refuses it.
        pick(form, R.id.btnWard, 1121)
        form.findViewById<View>(R.id.submit).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to complete registration" }
        assertEquals(before, server.farmers.all().size)
        // The form stays open after the server refuses.
        assertFalse(form.isFinishing)
    }

    @Test
    fun farmerFormKeepsItsPlaceListsAfterARefusalAndDropsThePlaceBelowANewDistrict() {
        val form: FarmerRegistrationActivity = openFromLogin(R.id.farmerRegister)
        type(form, R.id.name, "Binod Tamang")
        type(form, R.id.aadharNumber, "567856785678")
        type(form, R.id.phoneNumber, "9000000100")
        pick(form, R.id.gender, 1)
        pickDate(form, R.id.dateOfBirth, 1990, 2, 5)
        pick(form, R.id.btnDistrict, 1)
        pick(form, R.id.btnBlock, 11)
        pick(form, R.id.btnGpu, 112)
        pick(form, R.id.btnWard, 1121)
        form.findViewById<View>(R.id.submit).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to complete registration" }

        // The refused submit left the pickers their lists.
        pick(form, R.id.btnBlock, 12)
        assertEquals("North B", form.findViewById<TextView>(R.id.btnBlock).text.toString())
        // Another district needs its own block, GPU and ward.
        pick(form, R.id.btnDistrict, 2)
        refuses(form, R.id.btnBlock, "Block select garnu birsinu bhayecha")
        assertEquals(View.GONE, form.findViewById<View>(R.id.btnGpu).visibility)
    }

    /** Fills the employee form up to (not including) Aadhaar and phone, posted in block 12. */
    private fun fillEmployee(form: AddEmployee2Activity) {
        pick(form, R.id.department, 1)
        type(form, R.id.name, "Kiran Sharma")
        type(form, R.id.guardianName, "Mohan Sharma")
        type(form, R.id.address, "Hill Road")
        pick(form, R.id.designation, 2)
        pick(form, R.id.placeOfPosting, 2)
        // The district comes before the block because the block popup is filled from the picked
        // district.
        pick(form, R.id.district, 1)
        pick(form, R.id.block, 12)
        pick(form, R.id.modeOfAppointment, 1)
        // Month 4 is May, which the server stores below as "1990-5-15".
        pickDate(form, R.id.dateOfBirth, 1990, 4, 15)
        pick(form, R.id.qualification, 2)
    }

    @Test
    fun employeeRegistersFromTheLoginScreen() {
        val form: AddEmployee2Activity = openFromLogin(R.id.employeeRegister)
        fillEmployee(form)
        type(form, R.id.aadharNumber, "987698769876")
        type(form, R.id.phoneNumber, "9876543210")
        type(form, R.id.emailId, "kiran@agri.example")
        // Typing the phone and Aadhaar numbers starts lookups for numbers already in use, so the
        // test waits for them to finish before submitting.
        waitForReplies()

        form.findViewById<View>(R.id.submit).performClick()
        waitUntil { latestDialogMessage() == "Registration successful" }
        val employee = server.employees.all().single { it.str("phoneNumber") == "9876543210" }
        assertEquals("Kiran Sharma", employee.str("name"))
        // The server keeps a hash of the Aadhaar number, compared here with StubServer.md5 of the
        // typed digits.
        assertEquals(StubServer.md5("987698769876"), employee.str("aadharHash"))
        assertEquals(12, employee.idOf("block"))
        assertEquals(2, employee.int("placeOfPosting"))
        // Unlike the farmer form, the employee date is year-month-day without zero padding, with
        // the picker's month 4 shifted to 5.
        assertEquals("1990-5-15", employee.str("dateOfBirth"))
        val user = server.users.all().single { it.str("phone") == "9876543210" }
        // Registering also creates a login user whose first role is ROLE_EMPLOYEE.
        assertEquals("ROLE_EMPLOYEE", user.getAsJsonArray("roles")[0].asString)

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(form.isFinishing)
    }

    @Test
    fun aRefusedEmployeeSaveIsReportedAndThePlacesStayUsable() {
        val form: AddEmployee2Activity = openFromLogin(R.id.employeeRegister)
        fillEmployee(form)
        type(form, R.id.aadharNumber, "987698769876")
        type(form, R.id.phoneNumber, "9876543210")
        waitForReplies()
        // Makes the next request to the register path fail, so the first submit shows the error
        // toast.
        server.failNext("employees/register")
        form.findViewById<View>(R.id.submit).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to complete registration" }

        // The place pickers still work after the failure: block 11 replaces 12, and the second
        // submit stores it.
        pick(form, R.id.block, 11)
        form.findViewById<View>(R.id.submit).performClick()
        waitUntil { latestDialogMessage() == "Registration successful" }
        assertEquals(11, server.employees.all().single { it.str("phoneNumber") == "9876543210" }.idOf("block"))
    }

    @Test
    fun employeePlacePopupsOfferNothingUntilTheLevelAboveIsPicked() {
        val form: AddEmployee2Activity = openFromLogin(R.id.employeeRegister)
        // Place of posting is picked as 1 and then 3; with no district chosen, the block popup is
        // empty.
        pick(form, R.id.placeOfPosting, 1)
        pick(form, R.id.placeOfPosting, 3)
        form.findViewById<View>(R.id.block).performClick()
        assertEquals(0, ShadowPopupMenu.getLatestPopupMenu().menu.size())
        // With place of posting 4 and no block chosen, the GPU popup is empty too.
        pick(form, R.id.placeOfPosting, 4)
        form.findViewById<View>(R.id.gpu).performClick()
        assertEquals(0, ShadowPopupMenu.getLatestPopupMenu().menu.size())

        // Another district drops the GPUs and wards of the block picked before.
        pick(form, R.id.district, 1)
        pick(form, R.id.block, 11)
        pick(form, R.id.gpu, 111)
        // Changing the district after a block and GPU were picked empties both the GPU and the
        // ward popups.
        pick(form, R.id.district, 2)
        form.findViewById<View>(R.id.gpu).performClick()
        assertEquals(0, ShadowPopupMenu.getLatestPopupMenu().menu.size())
        form.findViewById<View>(R.id.ward).performClick()
        assertEquals(0, ShadowPopupMenu.getLatestPopupMenu().menu.size())
    }

    @Test
    fun editingAnEmployeeKeepsItsDateOfBirth() {
        startApp()
        // Employee 2 is given an Aadhaar number encrypted with Constants.AADHAR_KEY before its
        // JSON is passed to the form as the "employee" extra.
        val dina = server.employees[2]!!.apply { addProperty("aadharNumber", Encryption(Constants.AADHAR_KEY).encrypt("123412341234")) }
        // As ViewEmployeeActivity opens it.
        val form = launch<AddEmployee2Activity>(Intent(app, AddEmployee2Activity::class.java).putExtra("employee", server.employeeJson(dina).toString()))
        // The form is submitted with no changes, and afterwards the stored date of birth must
        // still read 1985-1-15.
        form.findViewById<View>(R.id.submit).performClick()
        waitUntil { latestDialogMessage() == "Employee updated" }
        assertEquals("1985-1-15", server.employees[2]!!.str("dateOfBirth"))
    }

    @Test
    fun employeeFormClearsAPhoneOrAadhaarAlreadyRegisteredWhileTyping() {
        // Employee 2 now holds this Aadhaar number's hash, so typing that number must find it
        // already in use.
        server.employees[2]!!.addProperty("aadharHash", StubServer.md5("111122223333"))
        val form: AddEmployee2Activity = openFromLogin(R.id.employeeRegister)

        // This phone number is already registered, so the reply shows a dialog and empties the
        // field.
        type(form, R.id.phoneNumber, "9000000001")
        waitUntil { latestDialogMessage() == "Phone number is already in use" }
        assertEquals("", form.findViewById<EditText>(R.id.phoneNumber).text.toString())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        type(form, R.id.aadharNumber, "111122223333")
        waitUntil { latestDialogMessage() == "Aadhar number is already in use" }
        assertEquals("", form.findViewById<EditText>(R.id.aadharNumber).text.toString())
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Numbers nobody holds stay as typed.
        val last = ShadowAlertDialog.getLatestAlertDialog()
        type(form, R.id.phoneNumber, "9876543210")
        type(form, R.id.aadharNumber, "987698769876")
        waitForReplies()
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("9876543210", form.findViewById<EditText>(R.id.phoneNumber).text.toString())
        assertEquals("987698769876", form.findViewById<EditText>(R.id.aadharNumber).text.toString())
    }

    @Test
    fun employeeFormRefusesIncompleteDetails() {
        val form: AddEmployee2Activity = openFromLogin(R.id.employeeRegister)
        val before = server.employees.all().size
        // Checks run in form order from department down to phone number, and each field is refused
        // until it is picked or fixed.
        refuses(form, R.id.department, "Department not selected")
        pick(form, R.id.department, 1)
        type(form, R.id.name, "Kira")
        refuses(form, R.id.name, "Name too short(enter atleast 5 letter)")
        type(form, R.id.name, "Kiran Sharma")
        refuses(form, R.id.guardianName, "Guardian name cannot be empty")
        type(form, R.id.guardianName, "Mohan Sharma")
        refuses(form, R.id.designation, "Designation not selected")
        pick(form, R.id.designation, 2)
        pick(form, R.id.placeOfPosting, 2)
        refuses(form, R.id.district, "District not selected")
        pick(form, R.id.district, 1)
        refuses(form, R.id.block, "Block not selected")
        pick(form, R.id.block, 12)
        refuses(form, R.id.modeOfAppointment, "Mode of appointment not selected")
        pick(form, R.id.modeOfAppointment, 1)
        refuses(form, R.id.dateOfBirth, "Date Of Birth Not Selected")
        pickDate(form, R.id.dateOfBirth, 1990, 4, 15)
        refuses(form, R.id.qualification, "Qualification not selelcted")
        pick(form, R.id.qualification, 2)
        // An 11-digit Aadhaar number is refused, and below, so is a 9-digit phone number.
        type(form, R.id.aadharNumber, "98769876987")
        refuses(form, R.id.aadharNumber, "Aadhar number must be 12 digit long")
        type(form, R.id.aadharNumber, "987698769876")
        type(form, R.id.phoneNumber, "987654321")
        refuses(form, R.id.phoneNumber, "Phone number must be 10 digit long")
        // The duplicate lookups started by typing are allowed to finish before the employee count
        // is compared.
        waitForReplies()
        assertEquals(before, server.employees.all().size)
    }
}
