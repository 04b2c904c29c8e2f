/*
 * Searches graves by first, last and father's name within a burial date range, and lists the
 * matches under the form. onClick checks that at least one name is given, clears the previous
 * results, builds a GraveSearch and sends it through ApiClient using buildSearchParams. The reply
 * is moved to the UI thread, reduced to a JSON array string and passed to showPersons, which fills
 * the list shared with the adapter; updateViewVisibility then switches between the form and the
 * results. The isLoading and resultsShown flags tie the request, the back handling and the views
 * together.
 */
package app.bottomsheet2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.SearchFloatFragment;
import org.zenvevex.neshan.model.GraveSearch;
import org.zenvevex.neshan.widget.DatePicker;
import org.zenvevex.neshan.yazd.R;

import adapter.GraveResultAdapter;

import base.BaseFragment;

import format.RelativeTimeFormatter;

import grave.GraveSummary;

import api.ApiClient;

public class GraveSearchFragment extends BaseFragment implements View.OnClickListener {

    public Toolbar toolbar;

    public TextView toolbarTitle;

    public Typeface typeface;

    public ProgressBar progressBar;

    public TextInputEditText firstNameInput;

    public TextInputEditText lastNameInput;

    public TextInputEditText fatherNameInput;

    public TextInputEditText burialStartDateInput;

    public TextInputEditText burialEndDateInput;

    public Button searchButton;

    public TextInputLayout firstNameLayout;

    public TextInputLayout lastNameLayout;

    public TextInputLayout fatherNameLayout;

    /**
     * This same list instance is given to GraveResultAdapter in createView, so it is changed in
     * place and followed by notifyDataSetChanged; assigning a new list would leave the adapter
     * showing the old one.
     */
    public ArrayList<GraveSummary> results;

    public LinearLayout resultContainer;

    public RecyclerView resultList;

    public TextView notFoundText;

    public GraveResultAdapter resultsAdapter;

    /**
     * Rebuilt on each valid search and read by buildSearchParams, so it must be set before
     * sendSearchRequest runs.
     */
    public GraveSearch graveSearch;

    /**
     * True from sending a request until its response or error is handled; while it is true, a back
     * press leaves the results view untouched.
     */
    public boolean isLoading = false;

    /**
     * Only updateViewVisibility assigns this; onBackPressed uses it to choose between closing the
     * search and going back to the form.
     */
    public boolean resultsShown = false;

    @Override
    public View createView(final LayoutInflater inflater) {
        final View view = inflater.inflate(R.layout.float_grave_search_fragment, (ViewGroup) getView());

        // Loaded from the asset path held in a string resource; applyIconTints applies it to
        // toolbarTitle.
        typeface = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_path));

        toolbar = view.findViewById(R.id.toolbar);
        // The toolbar's own title is blanked, so the visible title is the separate toolbarTitle
        // view with the custom typeface.
        toolbar.setTitle("");
        toolbarTitle = view.findViewById(R.id.toolbar_title);

        progressBar = view.findViewById(R.id.progressBar);

        firstNameInput = view.findViewById(R.id.grave_search_first_name);
        lastNameInput = view.findViewById(R.id.grave_search_last_name);
        fatherNameInput = view.findViewById(R.id.grave_search_father_name);
        burialStartDateInput = view.findViewById(R.id.grave_search_bury_start_date);
        burialEndDateInput = view.findViewById(R.id.grave_search_bury_end_date);

        searchButton = view.findViewById(R.id.grave_search_do_search);

        String currentShamsiDate = RelativeTimeFormatter.getCurrentDate();
        // Both dates must stay in zero-padded yyyy/mm/dd form, because showDatePickerDialog strips
        // the slashes and compares them as integers, e.g. "1350/01/01" becomes 13500101.
        burialStartDateInput.setText("1350/01/01");
        burialEndDateInput.setText(currentShamsiDate);

        firstNameLayout = view.findViewById(R.id.grave_search_first_name_ti);
        lastNameLayout = view.findViewById(R.id.grave_search_last_name_ti);
        fatherNameLayout = view.findViewById(R.id.grave_search_father_name_ti);

        results = new ArrayList<>();

        resultContainer = view.findViewById(R.id.grave_search_result);

        notFoundText = view.findViewById(R.id.grave_search_result_not_found);

        resultList = view.findViewById(R.id.grave_search_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        resultList.setLayoutManager(layoutManager);
        resultList.addItemDecoration(new DividerItemDecoration(resultList.getContext(), layoutManager.getOrientation()));
        resultsAdapter = new GraveResultAdapter(getContext(), results);
        resultList.setAdapter(resultsAdapter);

        return view;
    }

    @Override
    public void bindListeners() {
        burialStartDateInput.setOnClickListener(this);
        burialEndDateInput.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        // A single watcher serves all three name fields and clears all three errors on any edit,
        // because the validation in onClick sets the same error on all three together.
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) { }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                firstNameLayout.setError(null);
                lastNameLayout.setError(null);
                fatherNameLayout.setError(null);
            }

            @Override
            public void afterTextChanged(final Editable editable) { }
        };
        firstNameInput.addTextChangedListener(textWatcher);
        lastNameInput.addTextChangedListener(textWatcher);
        fatherNameInput.addTextChangedListener(textWatcher);
    }

    @Override
    public void initContent() { }

    @Override
    public void applyIconTints() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The up arrow is shown only when the activity actually has a support action bar; pressing
        // it arrives in onOptionsItemSelected as android.R.id.home.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbarTitle.setTypeface(typeface);
    }

    @Override
    public boolean onBackPressed() {
        // Returns false in every branch. While the form is showing, the host is asked to close the
        // search with a CLOSE_SEARCH intent addressed by SearchFloatFragment's class name. While
        // results are showing, it goes back to the form, unless a request is still pending.
        if (! resultsShown) {
            ((MainActivity2) getActivity()).sendAction(SearchFloatFragment.class.getName(), new Intent("CLOSE_SEARCH"));
        } else {
            if (isLoading) {
                return false;
            }
            progressBar.setVisibility(View.GONE);
            // The container is hidden and the search button comes back. Passing false for isEmpty
            // only resets the list and not-found views inside the hidden container.
            updateViewVisibility(false, false);
        }

        return false;
    }

    @Override
    public void onStop() {
        // Hides the soft keyboard if a view still has focus when the fragment stops.
        final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        final View focusedView = getActivity().getCurrentFocus();
        if (inputMethodManager != null && focusedView != null) {
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        super.onStop();
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Without this call onOptionsItemSelected would not receive the home item.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // The up arrow goes through the same logic as the back key.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.grave_search_do_search:
                String error = null;
                firstNameLayout.setError(null);
                lastNameLayout.setError(null);
                fatherNameLayout.setError(null);

                // The trimmed text is checked, so a field holding only spaces counts as empty; the
                // date fields are not checked here.
                if (firstNameInput.getText().toString().trim().length() == 0
                        && lastNameInput.getText().toString().trim().length() == 0
                        && fatherNameInput.getText().toString().trim().length() == 0) {
                    error = "وارد کردن حداقل یکی از ۳ فیلد الزامی است";
                }
                if (error != null) {
                    firstNameLayout.setError(error);
                    lastNameLayout.setError(error);
                    fatherNameLayout.setError(error);
                } else {
                    // The old rows are cleared first, then the container is shown with the
                    // progress bar. isLoading is set before the request so that back presses are
                    // held off until a reply arrives.
                    results.clear();
                    resultsAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.VISIBLE);
                    updateViewVisibility(true, false);
                    // The last five arguments are empty because this form has no inputs for them.
                    graveSearch = new GraveSearch(firstNameInput.getText().toString().trim(),
                            lastNameInput.getText().toString().trim(),
                            fatherNameInput.getText().toString().trim(),
                            burialStartDateInput.getText().toString().trim(),
                            burialEndDateInput.getText().toString().trim(),
                            "",
                            "",
                            "",
                            "",
                            "");
                    isLoading = true;

                    final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    final View focusedView = getActivity().getCurrentFocus();
                    if (inputMethodManager != null && focusedView != null) {
                        inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }
                    sendSearchRequest();
                }
                break;
            case R.id.grave_search_bury_end_date:
                showDatePickerDialog(getResources().getString(R.string.date_dialog_pls_choose_end_date), burialEndDateInput);
                break;
            case R.id.grave_search_bury_start_date:
                showDatePickerDialog(getResources().getString(R.string.date_dialog_pls_choose_start_date), burialStartDateInput);
                break;
        }
    }

    public final Map<String, String> buildSearchParams() {
        final Map<String, String> param = new HashMap<>();

        // The fixed entries name the server call. resName "res" matches the key that
        // handleSearchResponse reads first.
        param.put("module", "ZurichMobileV10");
        param.put("method", "getGraveYard");
        param.put("resName", "res");
        param.put("FirstName", graveSearch.getFirstName());
        param.put("LastName", graveSearch.getLastName());
        param.put("FatherName", graveSearch.getFatherName());
        param.put("DafnDateFrom", graveSearch.getFormattedDafnDateFrom());
        param.put("DafnDateTo", graveSearch.getFormattedDafnDateTo());
        param.put("First", graveSearch.getFirst());
        param.put("Last", graveSearch.getLast());
        param.put("Part", graveSearch.getPart());
        param.put("Row", graveSearch.getRow());
        param.put("Number", graveSearch.getNumber());

        return param;
    }

    public final void sendSearchRequest() {
        // On success ApiClient calls postSearchResponse, and on failure it calls postSearchError.
        ApiClient.request(buildSearchParams(), this::postSearchResponse, this::postSearchError);
    }

    private void postSearchResponse(final JSONObject response) {
        // The handling is posted to the UI thread because handleSearchResponse changes views.
        getActivity().runOnUiThread(() -> handleSearchResponse(response));
    }

    private void handleSearchResponse(final JSONObject response) {
        isLoading = false;
        try {
            // The expected shape is res.data.Persons holding the JSON array as a string.
            final JSONObject jsonObject = response.getJSONObject("res").getJSONObject("data");
            final String persons = jsonObject.getString("Persons");
            // Any Persons value that is not bracketed array text is shown as an empty result, so
            // the not-found text appears.
            if (persons.startsWith("[") && persons.endsWith("]")) {
                showPersons(persons);
            } else {
                showPersons("[]");
            }
        } catch (final JSONException e) {
            // Parsing failures are logged and treated as no matches, so the progress bar is still
            // hidden.
            e.printStackTrace();
            showPersons("[]");
        }
    }

    private void postSearchError(final Exception error) {
        getActivity().runOnUiThread(() -> handleSearchError(error));
    }

    private void handleSearchError(final Exception error) {
        isLoading = false;

        // A failed request looks the same as an empty result and has no message of its own.
        showPersons("[]");
    }

    public final void showDatePickerDialog(final String title, final TextInputEditText parentEditText) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.date_picker_dialog);

        final TextView titleText = dialog.findViewById(R.id.date_picker_dialog_text);
        titleText.setText(title);
        final DatePicker datePicker = dialog.findViewById(R.id.date_picker_dialog_dp);
        final Button selectDateButton = dialog.findViewById(R.id.date_picker_dialog_btn);
        // The picked date, as a yyyymmdd integer, is compared with the other field after its
        // slashes are removed. An out-of-order pick shows a toast and returns before dismiss, so
        // the dialog stays open. Equal start and end dates pass both checks, because the
        // comparisons are strict.
        selectDateButton.setOnClickListener(v -> {
            if (parentEditText.getId() == R.id.grave_search_bury_start_date) {
                if (Integer.parseInt(datePicker.getFormattedDate("yyyymmdd"))
                        > Integer.parseInt(burialEndDateInput.getText().toString().trim().replace("/", ""))) {
                    Toast.makeText(getContext(), "تاریخ شروع نمی تواند بزرگتر از تاریخ پایان باشد", Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                if (Integer.parseInt(datePicker.getFormattedDate("yyyymmdd"))
                        < Integer.parseInt(burialStartDateInput.getText().toString().trim().replace("/", ""))) {
                    Toast.makeText(getContext(), "تاریخ پایان نمی تواند کوچکتر از تاریخ شروع باشد", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // The date is written back in slash form, which keeps the format the comparison above
            // depends on.
            parentEditText.setText(datePicker.getFormattedDate("yyyy/mm/dd"));
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Parses the JSON array text into summaries and fills the shared list. Whether the result
     * counts as empty is decided on the list after the filter below.
     */
    public final void showPersons(final String personsJson) {
        // Gson turns the text into a list; for "[]" it is empty and the loop below adds nothing.
        final List<GraveSummary> data = new Gson().fromJson(personsJson, new TypeToken<List<GraveSummary>>() {
        }.getType());
        progressBar.setVisibility(View.GONE);
        for (final GraveSummary graveSummary: data) {
            // entries without a burial place are skipped
            if (! graveSummary.getDafnPlace().equals("0-0-0")) {
                results.add(graveSummary);
            }
        }
        // The current resultsShown is passed back, so this only switches between the list and the
        // not-found text.
        updateViewVisibility(resultsShown, results.isEmpty());
        resultsAdapter.notifyDataSetChanged();
    }

    /**
     * Sets four views from two flags and stores the first flag. For example, (true, true) shows
     * the container with only the not-found text and hides the search button, while (true, false)
     * shows the list instead.
     */
    public final void updateViewVisibility(final boolean resultsShown, final boolean isEmpty) {
        final int containerVisibility = resultsShown ? View.VISIBLE : View.GONE;
        final int listVisibility = isEmpty ? View.GONE : View.VISIBLE;
        final int notFoundVisibility = isEmpty ? View.VISIBLE : View.GONE;
        final int searchButtonVisibility = resultsShown ? View.GONE : View.VISIBLE;
        resultList.setVisibility(listVisibility);
        notFoundText.setVisibility(notFoundVisibility);
        resultContainer.setVisibility(containerVisibility);
        searchButton.setVisibility(searchButtonVisibility);
        this.resultsShown = resultsShown;
    }
}
