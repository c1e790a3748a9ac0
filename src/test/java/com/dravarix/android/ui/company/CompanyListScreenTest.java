/*
 * Tests of the company list under settings and of the company selection dialog. Most tests sign
 * up, sometimes store an audit for Audited Ltd through Steps.newAudit, and open settings and then
 * companies. Dialog fields are filled through set(). A country pick is imitated by setting the
 * text and calling the field's item click listener. The second test shows that typed text alone
 * leaves no country code.
 */
package com.dravarix.android.ui.company;

import android.app.Dialog;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.models.Company;
import com.dravarix.android.models.Model;
import com.dravarix.android.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.dravarix.android.ui.base.Steps.items;
import static com.dravarix.android.ui.base.Steps.newAudit;
import static com.dravarix.android.ui.base.Steps.swipeLeft;
import static com.dravarix.android.ui.base.Steps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CompanyListScreenTest extends AppTestCase
{
	@Test
	public void addEditAndDeleteCompaniesUnlessAnAuditUsesThem() throws Exception
	{
		signUp();
		newAudit("Audited Ltd");
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.ll_dashboard_settings).performClick();
		main.findViewById(R.id.txv_companies).performClick();
		RecyclerView recycler = main.findViewById(R.id.rcv_header_list_screen_recycler);
		// The company stored with the audit is listed before any is added.
		waitFor("the audited company", () -> items(recycler, CompanyItem.class).size() == 1);

		Dialog dialog = addBakeryInFirstCountry(main);
		// The GLN is empty or 13 characters long.
		set(dialog, R.id.edt_global_loc_no, "401234500000");
		// A 12-digit number gets a field error and the dialog stays open; the 13-digit number
		// after it is accepted.
		dialog.findViewById(R.id.btn_add_company).performClick();
		assertNotNull(((EditText) dialog.findViewById(R.id.edt_global_loc_no)).getError());
		assertTrue(dialog.isShowing());
		set(dialog, R.id.edt_global_loc_no, "4012345000009");
		dialog.findViewById(R.id.btn_add_company).performClick();
		waitFor("the new company", () -> items(recycler, CompanyItem.class).size() == 2);
		// The added company is the first CompanyItem in the list.
		Company added = items(recycler, CompanyItem.class).get(0).getCompany();
		assertEquals("Bakery Ltd", added.getName());
		assertEquals("DE", added.getCountryCode());
		assertEquals("4012345000009", added.getGlobalLocationNumber());

		// Tapping the first company row opens the edit dialog for the same company.
		tap(recycler, CompanyItem.class);
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.edit_company), text(edit.getWindow().getDecorView(), R.id.txv_edit_company_details));
		AutoCompleteTextView editCountry = edit.findViewById(R.id.act_country);
		// The edit dialog fills in the company's country asynchronously, so the test waits before
		// editing.
		waitFor("the company's country", () -> editCountry.getText().length() > 0);
		set(edit, R.id.edt_global_loc_no, "");
		set(edit, R.id.edt_town, "Köln");
		edit.findViewById(R.id.btn_add_company).performClick();
		// An empty GLN is accepted, and the new town shows on the same Company instance.
		assertEquals("Köln", added.getTown());

		// Position 1 is Audited Ltd, which the stored audit uses, so deleting it is denied with a
		// toast.
		swipeLeft(recycler, 1);
		assertEquals(main.getString(R.string.delete_company_denied), lastToast());
		// Position 0 is Bakery Ltd, which no audit uses, so it is deleted.
		swipeLeft(recycler, 0);
		assertEquals(main.getString(R.string.company_deleted), lastToast());
		waitFor("the deletion", () -> items(recycler, CompanyItem.class).size() == 1);
		assertEquals("Audited Ltd", items(recycler, CompanyItem.class).get(0).getCompany().getName());
	}

	@Test
	public void countryPickedForOneNewCompanyIsNotSavedOntoTheNext() throws Exception
	{
		signUp();
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.ll_dashboard_settings).performClick();
		main.findViewById(R.id.txv_companies).performClick();
		RecyclerView recycler = main.findViewById(R.id.rcv_header_list_screen_recycler);

		Dialog first = addBakeryInFirstCountry(main);
		first.findViewById(R.id.btn_add_company).performClick();
		waitFor("the first company", () -> items(recycler, CompanyItem.class).size() == 1);

		// The second company's country is typed, not picked from the suggestions.
		main.findViewById(R.id.btn_action).performClick();
		Dialog second = ShadowDialog.getLatestDialog();
		set(second, R.id.edt_name, "Dairy Ltd");
		set(second, R.id.edt_address, "Rue 2");
		set(second, R.id.edt_town, "Lyon");
		set(second, R.id.act_country, "France");
		second.findViewById(R.id.btn_add_company).performClick();
		waitFor("the second company", () -> items(recycler, CompanyItem.class).size() == 2);
		Company dairy = items(recycler, CompanyItem.class).get(0).getCompany();
		assertEquals("Dairy Ltd", dairy.getName());
		// A typed country that was never picked from the suggestions leaves the country code null.
		assertNull(dairy.getCountryCode());

		tap(recycler, CompanyItem.class);
		AutoCompleteTextView editCountry = ShadowDialog.getLatestDialog().findViewById(R.id.act_country);
		waitFor("the countries", () -> editCountry.getAdapter() != null);
		// The edit dialog's country stays empty, so Germany picked for the first company was not
		// carried over to this one.
		assertEquals("", editCountry.getText().toString());
	}

	@Test
	public void companyTappedInTheSelectionDialogIsChosen() throws Exception
	{
		signUp();
		newAudit("Audited Ltd");
		MainActivity main = launch(MainActivity.class);
		// A one-element array lets the listener lambda store the chosen company.
		Company[] chosen = new Company[1];
		CompanySelectionDialog.showDialog(main, main, (standard, company, name) -> chosen[0] = company, "Audit 1");
		Dialog dialog = ShadowDialog.getLatestDialog();
		RecyclerView recycler = dialog.findViewById(R.id.rcv_header_list_screen_recycler);
		waitFor("the company", () -> items(recycler, CompanyItem.class).size() == 1);
		tap(recycler, CompanyItem.class);
		assertEquals("Audited Ltd", chosen[0].getName());
		// Choosing a company also closes the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void companyMadeThroughNewModelIsListedOnceSaved() throws Exception
	{
		signUp();
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.ll_dashboard_settings).performClick();
		main.findViewById(R.id.txv_companies).performClick();
		// A company saved outside the screen appears in the already open list.
		Company company = Model.newModel(Company.class);
		company.setName("Mill Ltd");
		company.save();
		RecyclerView recycler = main.findViewById(R.id.rcv_header_list_screen_recycler);
		waitFor("the new company", () -> items(recycler, CompanyItem.class).size() == 1);

		main.onBackPressed();
		// Back in settings, reopening the companies builds a new list that loads from the store.
		main.findViewById(R.id.txv_companies).performClick();
		RecyclerView reloaded = main.findViewById(R.id.rcv_header_list_screen_recycler);
		waitFor("the reloaded company", () -> items(reloaded, CompanyItem.class).size() == 1);
		assertEquals("Mill Ltd", items(reloaded, CompanyItem.class).get(0).getCompany().getName());
	}

	/** Opens a new company dialog and fills in Bakery Ltd in Bonn, with the first suggested country picked; returns the dialog. */
	private static Dialog addBakeryInFirstCountry(MainActivity main) throws Exception
	{
		main.findViewById(R.id.btn_action).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		set(dialog, R.id.edt_name, "Bakery Ltd");
		set(dialog, R.id.edt_address, "Main St 1");
		set(dialog, R.id.edt_town, "Bonn");
		AutoCompleteTextView country = dialog.findViewById(R.id.act_country);
		// Suggestions arrive asynchronously; the adapter is null until they have loaded.
		waitFor("the countries", () -> country.getAdapter() != null);
		ListAdapter countries = country.getAdapter();
		country.setText((String) countries.getItem(0));
		// The item click listener is called directly with a null parent and position 0, as a pick
		// from the suggestions would; setText alone does not count as a pick.
		country.getOnItemClickListener().onItemClick(null, countries.getView(0, null, null), 0, 0);
		return dialog;
	}

	/**
	 * Each field, act_country included, is an EditText, so one cast covers them all.
	 */
	private static void set(Dialog dialog, int id, String text)
	{
		((EditText) dialog.findViewById(id)).setText(text);
	}
}
