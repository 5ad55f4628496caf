/*
 * Loads the adverts the user has sent requests for and lists them. Each time the view is created,
 * showUserAdverts sends action 32 with the current user's id on the app's Volley queue. It keeps
 * rows whose title and field "15" are not the text "null", and shows them through
 * RequestAdvertsItemAdapter with the request button hidden and status images on. When nothing is
 * kept or an error occurs, an info text is shown instead. There is no periodic refresh, because
 * onResume and onPause only call super.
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
import com.fenvadex.android.inJobber.adapter.AdvertsItemAdapter;
import com.fenvadex.android.inJobber.adapter.request.RequestAdvertsItemAdapter;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.Adverts;
import com.fenvadex.android.inJobber.utils.AutoRefreshAsyncTask;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.view.dialogs.ProgressDialogFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestOutBoxFragment extends Fragment {
	private static RequestOutBoxFragment fragment;

	private AutoRefreshAsyncTask autoRefreshAsyncTask;

	private View view;
	private ProgressDialogFragment progressDialog;
	private ArrayList<Adverts> adverts_models = new ArrayList<>();
	private int adverts_id;
	private RequestAdvertsItemAdapter adapter;
	private RecyclerView recyclerView;
	private TextView txNoRequestInfo;

	/**
	 * Returns a new fragment on every call.
	 */
	public static RequestOutBoxFragment getInstance() {
		if (fragment == null) fragment = new RequestOutBoxFragment();
		return new RequestOutBoxFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once and reused whenever the fragment's view is recreated, while
		// the widgets are looked up again each time.
		if (view == null)
			view = inflater.inflate(R.layout.fragment_request_fragment, container, false);

		recyclerView = (RecyclerView) view.findViewById(R.id.fragment_request_lv);
		txNoRequestInfo = (TextView) view.findViewById(R.id.frame_info_request);
		txNoRequestInfo.setText("У вас пока нет исходящих заявок");

		// Runs before showUserAdverts, which adds its request to MyApp's queue.
		MyApp.getInstance().onCreate(getActivity());

		// Every view creation reloads the list for the current user.
		showUserAdverts(UserController.getInstance().getUser().getId());


		return view;
	}


	private void showUserAdverts(@NonNull int user_id) {

		// Detaching the adapter clears the rows on screen until the reply attaches it again.
		recyclerView.setAdapter(null);
		String _temp_url = new MyRequest().add("action", 32).add("user_id", user_id).build();
		Log.d("app_log", _temp_url);
		JsonArrayRequest request = new JsonArrayRequest(
				Request.Method.GET,
				_temp_url,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						if (progressDialog != null) progressDialog.dismissAllowingStateLoss();
						// Cleared so each reply replaces the list. The adapter shares this list
						// object.
						adverts_models.clear();
						JSONObject jsonObject;
						try {
							for (int i = 0; i < response.length(); i++) {
								// Element 1 of each row is the advert object. adverts_id is
								// overwritten on every row.
								adverts_id = Integer.parseInt(response.getJSONArray(i).getJSONObject(1).getString("item_id"));
								jsonObject = response.getJSONArray(i).getJSONObject(1);
								String title = jsonObject.getString("title");
								// getString returns a JSON null as the text "null", so the check
								// below compares strings. For example, a row with a real title but
								// a null "15" is dropped.
								String title_img = jsonObject.getString("15");
								Log.d("app_logITEM", title);
								// skip entries whose advert data is missing
								if (!title.equals("null") && !title_img.equals("null")) {
									Adverts model = new Adverts(jsonObject);
									adverts_models.add(model);
								}
							}
							txNoRequestInfo.setVisibility(adverts_models.size() == 0 ? View.VISIBLE : View.GONE);
							recyclerView.setVisibility(adverts_models.size() == 0 ? View.GONE : View.VISIBLE);
							if (adverts_models.size() > 0) {
								// Built once, on the first non-empty result, with the request
								// button hidden; later loads go through setModels and attach it
								// again, since each load detaches it.
								if (adapter == null) {
									txNoRequestInfo.setVisibility(View.GONE);
									recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
									recyclerView.setHasFixedSize(true);
									adapter = new RequestAdvertsItemAdapter(getActivity(), adverts_models, AdvertsItemAdapter.HIDE_REQUEST_BUTTON);
									// Set only when the adapter is built. Later loads reuse the
									// same adapter, so status images stay on.
									adapter.showStatusImg = true;
									recyclerView.setAdapter(adapter);
								} else {
									adapter.setModels(adverts_models);
									recyclerView.setAdapter(adapter);
								}
							} else txNoRequestInfo.setVisibility(View.VISIBLE);
						} catch (JSONException e) {
							// A malformed row ends parsing. The views keep whatever state was set
							// before it, and the adapter stays detached if this branch was not
							// reached.
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The list is hidden on any error before its type is checked.
						recyclerView.setVisibility(View.GONE);
						txNoRequestInfo.setVisibility(View.VISIBLE);
						// getString throws IllegalStateException if the fragment has left its
						// activity before the error arrives. The catch then skips the message.
						try {
							if (error instanceof ParseError) {
								txNoRequestInfo.setVisibility(View.VISIBLE);
							} else {
								txNoRequestInfo.setText(Html.fromHtml(getString(R.string.no_internet_connection)));
								txNoRequestInfo.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Retries for the same user id, hides the text and removes
										// the listener, so only one retry runs per error.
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
