/*
 * Loads the requests tied to a user's adverts and lists each advert once. showUserAdverts sends
 * action 28 with the user id on the app's Volley queue. The reply's rows are grouped by advert id
 * into a map of requesting user ids, and both are handed to RequestAdvertsItemAdapter. When there
 * are no rows or an error occurs, an info text replaces the list. While the fragment is resumed,
 * an AutoRefreshAsyncTask calls showUserAdverts for the current user each time it reports
 * progress, and onPause cancels it.
 */
package com.fenvadex.android.inJobber.view.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.adapter.request.RequestAdvertsItemAdapter;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.library.viewpagerindicator.DataSendCommunicator;
import com.fenvadex.android.inJobber.models.Adverts;
import com.fenvadex.android.inJobber.utils.AutoRefreshAsyncTask;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.view.dialogs.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestInBoxFragment extends Fragment implements DataSendCommunicator {
	/**
	 * Filled by the first getInstance call, after which every call returns this same object.
	 */
	private static RequestInBoxFragment fragment;

	private AutoRefreshAsyncTask autoRefreshAsyncTask;

	private View view;
	private ProgressDialogFragment progressDialog;
	private ArrayList<Adverts> adverts_models = new ArrayList<>();
	private RecyclerView recyclerView;
	/**
	 * Null until the first non-empty load into the current view. After that, later loads update it
	 * through setModels.
	 */
	public RequestAdvertsItemAdapter adapter;
	private TextView txNoRequestInfo;

	public static RequestInBoxFragment getInstance() {
		if (fragment == null)
			fragment = new RequestInBoxFragment();
		return fragment;
	}

	@Override
	public void sendData(Object data) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_request_fragment, container, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.fragment_request_lv);
		// A new list has no adapter yet: the next load builds one for it.
		adapter = null;
		txNoRequestInfo = (TextView) view.findViewById(R.id.frame_info_request);
		txNoRequestInfo.setText("У вас пока нет входящих заявок");
		Log.d("app_log", "onCreate " + String.valueOf(getClass()));




		return view;
	}

	// advert id -> ids of the users who sent a request for it
	private HashMap<Integer, ArrayList<Integer>> adverts_user_list = new HashMap<>();

	/**
	 * Volley delivers both callbacks on the main thread, so they can touch the views directly.
	 * Each call queues a new request without cancelling earlier ones.
	 */
	public void showUserAdverts(@NonNull int user_id) {
		String _temp_url = new MyRequest().add("action", 28).add("user_id", user_id).build();
		Log.d("app_log", _temp_url);
		JsonArrayRequest request = new JsonArrayRequest(
				Request.Method.GET,
				_temp_url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						if (progressDialog != null) progressDialog.dismissAllowingStateLoss();
						// A reply for a detached fragment would write into a view no longer shown.
						if (!isAdded()) return;
						// Cleared before parsing so each reply replaces the last. The adapter was
						// built with these same list and map objects.
						adverts_models.clear();
						adverts_user_list.clear();
						// Set from the raw row count first, then set again below from the grouped
						// count.
						txNoRequestInfo.setVisibility(response.length() == 0 ? View.VISIBLE : View.GONE);
						recyclerView.setVisibility(response.length() == 0 ? View.GONE : View.VISIBLE);

						JSONObject jsonObject;
						try {
							int user_id;
							for (int i = 0; i < response.length(); i++) {
								// Element 1 of each row is the advert object. Its field "2" is
								// parsed as the requesting user's id.
								jsonObject = response.getJSONArray(i).getJSONObject(1);
								Adverts temp_adverts = new Adverts(response.getJSONArray(i).getJSONObject(1));
								Log.d("app_log", jsonObject.getString("2") + "  LOG");
								user_id = Integer.parseInt(response.getJSONArray(i).getJSONObject(1).getString("2"));
								// Example: rows for advert 5 from users 7 and 9, and for advert 6
								// from user 7, give the map {5: [7, 9], 6: [7]} and two adverts in
								// the list, each advert kept once in first-seen order.
								if (adverts_user_list.containsKey(temp_adverts.getId())) {
									ArrayList<Integer> temp_list = adverts_user_list.get(temp_adverts.getId());
									temp_list.add(user_id);
									adverts_user_list.put(temp_adverts.getId(), temp_list);
								} else {
									ArrayList<Integer> temp_list = new ArrayList<>();
									temp_list.add(user_id);
									adverts_user_list.put(temp_adverts.getId(), temp_list);
									adverts_models.add(temp_adverts);
								}

							}
							txNoRequestInfo.setVisibility(adverts_models.size() == 0 ? View.VISIBLE : View.GONE);
							recyclerView.setVisibility(adverts_models.size() == 0 ? View.GONE : View.VISIBLE);
							if (adverts_models.size() > 0) {
								// Sets the layout manager and adapter only when no adapter exists
								// for this view. Otherwise it passes the rebuilt list and map to
								// the existing adapter.
								if (adapter == null) {
									recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
									recyclerView.setHasFixedSize(true);
									adapter = new RequestAdvertsItemAdapter(getActivity(), adverts_models, adverts_user_list);
									recyclerView.setAdapter(adapter);
								} else {
									adapter.setModels(adverts_models, adverts_user_list);
								}
								txNoRequestInfo.setVisibility(View.GONE);
								Log.d("app_logsize", "" + adapter.getItemCount());
							} else txNoRequestInfo.setVisibility(View.VISIBLE);
						} catch (JSONException e) {
							// A malformed row stops parsing. Entries added before it stay, and the
							// visibility set from the raw length remains.
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// State loss is allowed because the reply may arrive after the activity
						// has saved its state.
						if (progressDialog != null) progressDialog.dismissAllowingStateLoss();
						// getString throws IllegalStateException once the fragment has left its
						// activity. The catch then drops the error display.
						try {
							recyclerView.setVisibility(View.GONE);
							txNoRequestInfo.setVisibility(View.VISIBLE);
							Log.e("app_log", "MyRequestActivity: " + error.toString());
							// A ParseError only shows the info text. Any other error also makes
							// the text a one-shot retry button.
							if (error instanceof ParseError) {
								txNoRequestInfo.setVisibility(View.VISIBLE);
							} else {
								txNoRequestInfo.setText(Html.fromHtml(getString(R.string.no_internet_connection)));
								txNoRequestInfo.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Retries for the same user id, hides the text and removes
										// the listener, so a later error has to set it again.
										showUserAdverts(user_id);
										txNoRequestInfo.setText(Html.fromHtml(getString(R.string.no_internet_connection)));
										txNoRequestInfo.setVisibility(View.GONE);
										txNoRequestInfo.setOnClickListener(null);
									}
								});
							}
						} catch (IllegalStateException ignore) {
						}
					}
				}
		);
		MyApp.getRequestQueue().add(request);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A task is created only when none is held. onPause clears the field, so each resume
		// builds a fresh one, since an AsyncTask can be executed only once.
		if (autoRefreshAsyncTask == null) {
			autoRefreshAsyncTask = new AutoRefreshAsyncTask(10000) {
				@Override
				protected void onProgressUpdate(Void... values) {
					Log.d("app_log", "Thread updated");
					showUserAdverts(UserController.getInstance().getUser().getId());
					super.onProgressUpdate(values);
				}
			};
		}
		autoRefreshAsyncTask.execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (autoRefreshAsyncTask != null) {
			// cancel(true) may interrupt the task's background thread. Nulling the field lets
			// onResume create a new task.
			autoRefreshAsyncTask.cancel(true);
			autoRefreshAsyncTask = null;
		}

	}

	private void out(Object message) {
		// Only String messages work, because any other type fails the cast with
		// ClassCastException.
		Log.d("app_log", (String) message);
	}

}
