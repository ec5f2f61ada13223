/*
 * Wraps the app's web service calls in one shared client. Each public method builds form or query
 * parameters and sends a GET or POST through one AsyncHttpClient to a URL made by constructUrl,
 * then reports back through OnFinishClientListener. Successful JSON replies are handed to
 * DataManager, which stores user data, documents, favorites and similar lists, so callers read
 * most results from DataManager rather than from the callback. The list and search requests share
 * one cancellable handle, so starting any of them cancels the one still running. Track events go
 * as a JSON body to a separate tracking URL, and updateDatabaseWithDate chains a query, a file
 * download and an SQL update of the local database.
 */
package com.vallezo.tcsmedics.webservices;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.vallezo.tcsmedics.data.Consts;
import com.vallezo.tcsmedics.data.DataManager;
import com.vallezo.tcsmedics.model.TrackEvent;
import com.vallezo.tcsmedics.model.User;
import com.vallezo.tcsmedics.utils.DataBaseHelper;
import com.vallezo.tcsmedics.utils.DatabaseAdapter;
import com.elletor.utils.FormUtils;
import com.elletor.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance; every request method except the file download in
 * updateDatabaseWithDate goes through the one AsyncHttpClient it holds.
 */
public class TCSMedicalClient
{
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static TCSMedicalClient mInstance;
	private AsyncHttpClient client;
	/**
	 * Handle of the latest list or search request (documents, organizations, medicines, tools,
	 * user folders, search). Each of those six methods cancels it before starting, so only the
	 * newest of them keeps running. It is not cleared when a request ends.
	 */
	private RequestHandle mCurrentHandle;

	/**
	 * Callback for every request method except sendTrackEvents and updateDatabaseWithDate.
	 * isSuccess carries the outcome, and message carries either a server text or a fixed fallback,
	 * which may be null or empty.
	 */
	public interface OnFinishClientListener
	{
		public void onFinishClient(boolean isSuccess, String message);
	}

	/**
	 * Private, so getInstance is the only way to obtain a client.
	 */
	private TCSMedicalClient()
	{
		client = new AsyncHttpClient();
	}

	public static TCSMedicalClient getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new TCSMedicalClient();
		}
		return mInstance;
	}

	/**
	 * Sends the registration form as a POST to the register endpoint and, on success, stores the
	 * new account's id through DataManager before telling the listener. The password confirmation
	 * comes from the caller, not from the User object.
	 */
	public void register(final Context context, User user, String passwordConfirmed, final OnFinishClientListener onFinish)
	{
		RequestParams params = new RequestParams();
		params.put("name_title", user.getTypeId());
		params.put("surname", user.getFirstName());
		params.put("name", user.getLastName());
		params.put("city", user.getCity());
		params.put("email", user.getEmail());
		params.put("country", user.getCountry());
		params.put("status_type_id", user.getJobId());
		params.put("password", user.getPassword());
		params.put("passwordconf", passwordConfirmed);
		params.put("city", user.getCity());
		// Student accounts send the student number and university; every other account sends the
		// RPPS value instead, so exactly one of the two groups reaches the server.
		if (user.isEtudiant())
		{
			params.put("info_stud_num", user.getStudentEtuId());
			params.put("info_stud_uni", user.getStudentUniversity());
		}
		else
		{
			params.put("info_rpps", user.getMedecinRPPS());
		}
		// A speciality id of 0 is sent as the literal text "null" rather than the number 0.
		if (user.getSpecialityId() == 0)
		{
			params.put("specialty_id", "null");
		}
		else
		{
			params.put("specialty_id", user.getSpecialityId());
		}
		client.post(constructUrl("register", null), params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("REGISTER WS RESPONSE:" + response);
				// Success here needs a boolean success flag. A reply with success true but no user
				// object is still reported as a failure carrying its message field.
				if (response.optBoolean("success"))
				{
					if (response.optJSONObject("user") != null)
					{
						// The id is read from the upper-case "ID" key of the returned user, while
						// login reads a lower-case "id".
						DataManager.getInstance(context).saveUserId(response.optJSONObject("user").optString("ID"));
						onFinish.onFinishClient(true, null);
					}
					else
					{
						onFinish.onFinishClient(false, response.optString("message"));
					}
				}
				else
				{
					onFinish.onFinishClient(false, response.optString("error"));
				}
			}

			// when the response returned by REST has Http response code other than '200'
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				// The parsed JSON error body, if any, supplies the message through displayErrorWS.
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			// Used when the error body is not JSON. An empty JSONObject is passed, so
			// displayErrorWS reports failure with an empty message; the no-connection text is only
			// used for a null body.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}

		});
	}

	/**
	 * Posts the edited profile to userEdit. Unlike register, the password pair is sent only when a
	 * new password is set, and the request carries the account id.
	 */
	public void editUserInfos(final Context context, User user, final OnFinishClientListener onFinish)
	{
		RequestParams params = new RequestParams();
		params.put("name_title", user.getTypeId());
		params.put("surname", user.getFirstName());
		params.put("name", user.getLastName());
		params.put("city", user.getCity());
		params.put("email", user.getEmail());
		params.put("country", user.getCountry());
		params.put("status_type_id", user.getJobId());
		params.put("city", user.getCity());
		// A null or empty password leaves both password fields out. When a password is present,
		// the same value also fills passwordconf.
		if (!(user.getPassword() == null || user.getPassword().equals("")))
		{
			params.put("password", user.getPassword());
			params.put("passwordconf", user.getPassword());
		}
		if (user.getSpecialityId() == 0)
		{
			params.put("specialty_id", "null");
		}
		else
		{
			params.put("specialty_id", user.getSpecialityId());
		}
		// When the User has no id, the one saved by DataManager is written into the passed User
		// itself, so the caller's object changes as a side effect.
		if (FormUtils.isNullOrEmpty(user.getIdentifiant()))
		{
			user.setIdentifiant(DataManager.getInstance(context).getUserId());
		}
		params.put("userId", user.getIdentifiant());
		if (user.isEtudiant())
		{
			params.put("info_stud_num", user.getStudentEtuId());
			params.put("info_stud_uni", user.getStudentUniversity());
		}
		else
		{
			params.put("info_rpps", user.getMedecinRPPS());
		}
		client.post(constructUrl("userEdit", null), params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("USER EDIT WS RESPONSE:" + response);
				if (response.optBoolean("success"))
				{
					onFinish.onFinishClient(true, null);
				}
				else
				{
					// Failure text comes from "msg" here, not from "error" as in most other
					// handlers.
					onFinish.onFinishClient(false, response.optString("msg"));
				}
			}

			// when the response returned by REST has Http response code other than '200'
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}

		});
	}

	/**
	 * Logs in with email and password. On success it copies the returned user into DataManager,
	 * may load category data, and records the server's resource zip date.
	 */
	public void login(final Context context, String mail, String password, final OnFinishClientListener onFinish)
	{
		RequestParams params = new RequestParams();
		params.put("email", mail);
		params.put("password", password);
		client.post(constructUrl("login", null), params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("LOGIN WS RESPONSE:" + response);
				// Accepts either a numeric success of 1 or the mere presence of a user object. A
				// reply with neither is a failure carrying the error field; one with success 1 but
				// no user carries the message field.
				if (response.optInt("success") == 1 || (response.optJSONObject("user") != null))
				{
					if (response.optJSONObject("user") != null)
					{
						DataManager.getInstance(context).saveUserId(response.optJSONObject("user").optString("id"));
						DataManager.getInstance(context).saveUserTitle(response.optJSONObject("user"));
						DataManager.getInstance(context).saveUserInfos(response.optJSONObject("user").optString("status_type_id"), response.optJSONObject("user").optString("specialty_id"));
						DataManager.getInstance(context).setValidStatus(response.optJSONObject("user").optString("validate_medics"));
						DataManager.getInstance(context).populateUser(response.optJSONObject("user"));
						// load data cats
						ArrayList<String> itemsToUpdate = DataManager.getInstance(context).parseUserUpdated(response);
						if (itemsToUpdate != null && itemsToUpdate.size() > 0)
						{
							loadDataCats(context, itemsToUpdate, onFinish);
						}
						else
						{
							onFinish.onFinishClient(true, null);
						}
						// In the branch without category updates, this runs after the listener has
						// already been called, so a caller reacting at once to the callback still
						// sees the previous database date.
						if (response.optJSONObject("resources") != null)
						{
							// The server's zip date always replaces the current date. The last
							// update date is only seeded when none is stored yet, so a first login
							// gives both the same value.
							DataManager.getInstance(context).setCurrentDataBaseDate(response.optJSONObject("resources").optString("zipUpdatedAt"));
							if (FormUtils.isNullOrEmpty(DataManager.getInstance(context).getLastDataBaseUpdateDate()))
							{
								DataManager.getInstance(context).saveDataBaseUpdateDate(response.optJSONObject("resources").optString("zipUpdatedAt"));
							}
						}
					}
					else
					{
						onFinish.onFinishClient(false, response.optString("message"));
					}
				}
				else
				{
					onFinish.onFinishClient(false, response.optString("error"));
				}
			}

			// when the response returned by REST has Http response code other than '200'
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}
		});
	}

	/**
	 * Fetches category data for the given root names, lets DataManager parse it, and completes the
	 * login flow for the caller.
	 */
	private void loadDataCats(final Context context, final ArrayList<String> itemsToUpdate,
			final OnFinishClientListener onFinish)
	{
		RequestParams params = new RequestParams();
		params.put("userId", DataManager.getInstance(context).getUserId());
		// The names go as one comma-joined value; for example ["a", "b"] becomes "a,b".
		params.put("root_category", constructParam(itemsToUpdate));
		client.get(constructUrl("categories", null), params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				super.onSuccess(statusCode, headers, response);
				DataManager.getInstance(context).parseCategoriesFromLogin(response);
			}

			// The library calls onFinish after success and after failure alike, so the listener
			// receives true here whether or not the categories request succeeded.
			@Override
			public void onFinish()
			{
				super.onFinish();
				onFinish.onFinishClient(true, null);
			}

		});
	}

	/**
	 * Joins the list with commas and no spaces, adding a comma after every item but the last. An
	 * empty list gives an empty string, and a single item is returned as is. Example: for "x",
	 * "y", "z" the comma is added at i = 0 and 1 only, giving "x,y,z".
	 */
	private String constructParam(ArrayList<String> input)
	{
		String finalParam = "";
		for (int i = 0; i < input.size(); i++)
		{
			finalParam += input.get(i);
			if (i != input.size() - 1)
			{
				finalParam += ",";
			}
		}
		return finalParam;
	}

	/**
	 * Fetches the stored user's profile by id and refreshes DataManager's user from the reply's
	 * user object.
	 */
	public void getUserInfos(final Context context, final OnFinishClientListener onFinish)
	{
		RequestParams params = new RequestParams();
		params.put("userId", DataManager.getInstance(context).getUserId());
		client.get(constructUrl("userInfo", null), params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("USER INFO WS RESPONSE:" + response);
				if (response.optBoolean("success"))
				{
					// A success reply without a user object is reported as a failure with its
					// message field and leaves DataManager's user unchanged.
					if (response.optJSONObject("user") != null)
					{
						DataManager.getInstance(context).populateUser(response.optJSONObject("user"));
						onFinish.onFinishClient(true, null);
					}
					else
					{
						onFinish.onFinishClient(false, response.optString("message"));
					}
				}
				else
				{
					onFinish.onFinishClient(false, response.optString("error"));
				}
			}

			// when the response returned by REST has Http response code other than '200'
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}

		});
	}

	/**
	 * Uploads a photo file as the carte_id part of a multipart POST, together with the user id.
	 */
	public void sendStatusJustificatory(final Context context, File photoFile, final OnFinishClientListener onFinish)
	{
		RequestParams params = new RequestParams();
		params.put("userId", DataManager.getInstance(context).getUserId());
		// If the file cannot be found, the exception is only printed and the request is still sent
		// without the file part.
		try
		{
			params.put("carte_id", photoFile);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		client.post(constructUrl("uploadUserCredential", null), params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("SEND JUSTIFICATORY RESPONSE:" + response);
				if (response.optBoolean("success"))
				{
					// On success the local validation status is set to "2"; this is the same store
					// that login fills from validate_medics.
					DataManager.getInstance(context).setValidStatus("2");
					onFinish.onFinishClient(true, null);
				}
				else
				{
					onFinish.onFinishClient(false, response.optString("error"));
				}
			}

			// when the response returned by REST has Http response code other than '200'
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}

		});
	}

	/**
	 * Loads a document list for a group, a uri or a search term, each sent only when non-null. The
	 * parsed result decides the listener's flag.
	 */
	public void getDocumentList(final Context context, String groupId, String uri, String term,
			final OnFinishClientListener onFinish)
	{
		// Cancels the previous list or search request held in mCurrentHandle, so its reply no
		// longer reaches DataManager after this newer request.
		if (mCurrentHandle != null)
		{
			mCurrentHandle.cancel(true);
			mCurrentHandle = null;
		}
		RequestParams params = new RequestParams();
		params.put("userId", DataManager.getInstance(context).getUserId());
		if (uri != null)
		{
			params.put("uri", uri);
		}
		if (groupId != null)
		{
			params.put("groupId", groupId);
		}
		if (term != null)
		{
			params.put("term", term);
		}
		// The uri "mylibrary" switches the endpoint from documents to bookmarks; every other uri,
		// and a null one, uses documents.
		String param = "documents";
		if (uri != null)
		{
			if (uri.equals("mylibrary"))
			{
				param = "bookmarks";
			}
		}
		mCurrentHandle = client.get(constructUrl(param, null), params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("DOCUMENTS LIST WS RESPONSE:" + response);
				if (response.optBoolean("success"))
				{
					// The boolean returned by populateDocuments becomes the success flag. "Aucun
					// document disponible" is passed with both outcomes, so the message alone does
					// not tell the result.
					onFinish.onFinishClient(DataManager.getInstance(context)
							.populateDocuments(response.optJSONArray("items")), "Aucun document disponible");
				}
				else
				{
					onFinish.onFinishClient(false, response.optString("error"));
				}
			}

			// when the response returned by REST has Http response code other than '200'
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}

		});
	}

	/**
	 * Loads organizations, optionally filtered by group type and term, through the shared
	 * cancellable handle.
	 */
	public void getOrganizationList(final Context context, String groupType, String term,
			final OnFinishClientListener onFinish)
	{
		if (mCurrentHandle != null)
		{
			mCurrentHandle.cancel(true);
			mCurrentHandle = null;
		}
		RequestParams params = new RequestParams();
		params.put("userId", DataManager.getInstance(context).getUserId());
		if (groupType != null)
		{
			params.put("groupType", groupType);
		}
		if (term != null)
		{
			params.put("term", term);
		}
		mCurrentHandle = client.get(constructUrl("organizations", null), params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("ORGANIZATIONS LIST WS RESPONSE:" + response);
				if (response.optBoolean("success"))
				{
					// As in getDocumentList, the flag comes from populateOrganizations, and the
					// fixed message accompanies both results.
					onFinish.onFinishClient(DataManager.getInstance(context).populateOrganizations(
							response.optJSONArray("organizations")), "Aucune organisation disponible");
				}
				else
				{
					onFinish.onFinishClient(false, response.optString("error"));
				}
			}

			// when the response returned by REST has Http response code other than '200'
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}

		});
	}

	/**
	 * Searches medicines by name or by active substance, optionally limited to those with linked
	 * documents.
	 */
	public void getSearchedDocuments(final Context context, String search, boolean searchByName, boolean onlyLinkedDocs, final OnFinishClientListener onFinish)
	{
		if (mCurrentHandle != null)
		{
			mCurrentHandle.cancel(true);
			mCurrentHandle = null;
		}
		RequestParams params = new RequestParams();
		params.put("userId", DataManager.getInstance(context).getUserId());
		params.put("term", search);
		// have_link_docs is sent only when wanted; when it is false the parameter is left out
		// rather than sent as "0".
		if(onlyLinkedDocs){
			params.put("have_link_docs", "1");
			Consts.log("HAVE LINK DOCS : TRUE");
		}else{
			Consts.log("HAVE LINK DOCS : FALSE");
		}
		if (searchByName)
		{
			params.put("searchBy", "medName");
		}
		else
		{
			params.put("searchBy", "medSubstActive");
		}
		// The search is recorded as a track event before the request starts, so it is counted even
		// if this request is later cancelled or fails. The event stays in DataManager until
		// sendTrackEvents uploads it.
		TrackEvent event = new TrackEvent(context, TrackEvent.EventType.search,null, search);
		DataManager.getInstance(context).addTrackEvent(event);
		mCurrentHandle = client.get(constructUrl("medicines", null), params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("DOCUMENTS SEARCH WS RESPONSE:" + response);
				if (response.optBoolean("success"))
				{
					// The second argument is false here, as in searchItem; getUserFolders passes
					// true to the same method.
					DataManager.getInstance(context).populateSearchedDocuments(response.optJSONArray("medicines"),
							false);
					// Unlike getDocumentList, success is reported as true whatever number of
					// results was parsed.
					onFinish.onFinishClient(true, "Aucun document disponible");
				}
				else
				{
					onFinish.onFinishClient(false, response.optString("error"));
				}
			}

			// when the response returned by REST has Http response code other than '200'
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}

		});
	}

	/**
	 * Searches tools by term through the shared cancellable handle and hands the tools array to
	 * DataManager.
	 */
	public void getSearchedTools(final Context context, String search, final OnFinishClientListener onFinish)
	{
		if (mCurrentHandle != null)
		{
			mCurrentHandle.cancel(true);
			mCurrentHandle = null;
		}
		RequestParams params = new RequestParams();
		params.put("userId", DataManager.getInstance(context).getUserId());
		params.put("term", search);
		mCurrentHandle = client.get(constructUrl("tools", null), params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("TOOLS SEARCH WS RESPONSE:" + response);
				if (response.optBoolean("success"))
				{
					DataManager.getInstance(context).populateSearchedTools(response.optJSONArray("tools"));
					onFinish.onFinishClient(true, "Aucun outil disponible");
				}
				else
				{
					onFinish.onFinishClient(false, response.optString("error"));
				}
			}

			// when the response returned by REST has Http response code other than '200'
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}

		});
	}

	/**
	 * Loads the user's folders. They are parsed by the same DataManager method as search results,
	 * with its second argument set to true.
	 */
	public void getUserFolders(final Context context, final OnFinishClientListener onFinish)
	{
		if (mCurrentHandle != null)
		{
			mCurrentHandle.cancel(true);
			mCurrentHandle = null;
		}
		RequestParams params = new RequestParams();
		params.put("userId", DataManager.getInstance(context).getUserId());
		mCurrentHandle = client.get(constructUrl("userFolders", null), params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("USER FOLDER WS RESPONSE:" + response);
				if (response.optBoolean("success"))
				{
					DataManager.getInstance(context).populateSearchedDocuments(response.optJSONArray("items"), true);
					onFinish.onFinishClient(true, "Aucun dossier disponible");
				}
				else
				{
					onFinish.onFinishClient(false, response.optString("error"));
				}
			}

			// when the response returned by REST has Http response code other than '200'
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}

		});
	}

	/**
	 * General search over the given categories string, which is sent unchanged. Like the medicine
	 * search, it records a track event before sending.
	 */
	public void searchItem(final Context context, String search, String categories, final OnFinishClientListener onFinish)
	{
		if (mCurrentHandle != null)
		{
			mCurrentHandle.cancel(true);
			mCurrentHandle = null;
		}
		RequestParams params = new RequestParams();
		params.put("userId", DataManager.getInstance(context).getUserId());
		params.put("term", search);
		params.put("categories", categories);
		TrackEvent event = new TrackEvent(context, TrackEvent.EventType.search,null, search);
		DataManager.getInstance(context).addTrackEvent(event);
		mCurrentHandle = client.get(constructUrl("search", null), params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("DOCUMENTS SEARCH WS RESPONSE:" + response);
				if (response.optBoolean("success"))
				{
					DataManager.getInstance(context).populateSearchedDocuments(response.optJSONArray("items"), false);
					onFinish.onFinishClient(true, "Aucun document disponible");
				}
				else
				{
					onFinish.onFinishClient(false, response.optString("error"));
				}
			}

			// when the response returned by REST has Http response code other than '200'
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}

		});
	}

	/**
	 * Loads the index entries of one document. This request does not use the shared handle, so a
	 * newer list request never cancels it.
	 */
	public void getDocumentIndex(final Context context, String docId, final OnFinishClientListener onFinish)
	{
		RequestParams params = new RequestParams();
		params.put("userId", DataManager.getInstance(context).getUserId());
		params.put("docId", docId);
		client.get(constructUrl("indexes", null), params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("INDEXS LIST WS RESPONSE:" + response);
				// Success is the numeric value 1 here. The flag passed on is the result of
				// populateIndexs, with an empty message.
				if (response.optInt("success") == 1)
				{
					onFinish.onFinishClient(DataManager.getInstance(context).populateIndexs(response.optJSONArray("items")), "");
				}
				else
				{
					onFinish.onFinishClient(false, response.optString("error"));
				}
			}

			// when the response returned by REST has Http response code other than '200'
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}

		});
	}

	/**
	 * Sends a text report about a document. Success is the numeric value 1, and the listener gets
	 * the server's msg on success or its error otherwise.
	 */
	public void flagDocument(final Context context, String docId, String message, final OnFinishClientListener onFinish)
	{
		RequestParams params = new RequestParams();
		params.put("userId", DataManager.getInstance(context).getUserId());
		params.put("docId", docId);
		params.put("text", message);
		client.post(constructUrl("flagDocument", null), params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("FLAG DOCUMENT WS RESPONSE:" + response);
				boolean isOk = response.optInt("success") == 1;
				if (isOk)
				{
					onFinish.onFinishClient(isOk, response.optString("msg"));
				}
				else
				{
					onFinish.onFinishClient(isOk, response.optString("error"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}
		});
	}

	/**
	 * Asks the server to start password recovery for an email address; the reply is handled the
	 * same way as in flagDocument.
	 */
	public void lostPassword(final Context context, String email, final OnFinishClientListener onFinish)
	{
		RequestParams params = new RequestParams();
		params.put("email", email);
		client.post(constructUrl("forgotPassword", null), params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("LOST PASSWORD WS RESPONSE:" + response);
				boolean isOk = response.optInt("success") == 1;
				if (isOk)
				{
					onFinish.onFinishClient(isOk, response.optString("msg"));
				}
				else
				{
					onFinish.onFinishClient(isOk, response.optString("error"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}
		});
	}

	/**
	 * Posts the addresses as one emails field with the tpl_sponsors template; the string is passed
	 * unchanged.
	 */
	public void sendUserMails(final Context context, String mails, final OnFinishClientListener onFinish)
	{
		RequestParams params = new RequestParams();
		params.put("userId", DataManager.getInstance(context).getUserId());
		params.put("emails", mails);
		params.put("template", "tpl_sponsors");
		client.post(constructUrl("sendMail", null), params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("SEND MAIL WS RESPONSE:" + response);
				// This endpoint's success flag is read as a boolean, unlike the numeric check in
				// flagDocument and lostPassword.
				boolean isOk = response.optBoolean("success");
				if (isOk)
				{
					onFinish.onFinishClient(isOk, response.optString("msg"));
				}
				else
				{
					onFinish.onFinishClient(isOk, response.optString("error"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}
		});
	}

	/**
	 * Adds or removes one document bookmark. mustRemove picks deleteBookmark, otherwise
	 * saveBookmark is used, and type is always "doc".
	 */
	public void userHandleFavorites(final Context context, String idDoc, boolean mustRemove, String folderId, final OnFinishClientListener onFinish)
	{
		RequestParams params = new RequestParams();
		params.put("userId", DataManager.getInstance(context).getUserId());
		params.put("id", idDoc);
		params.put("type", "doc");
		// folderId is optional and is omitted when null.
		if(folderId!=null){
		params.put("folderId", folderId);
		}
		String url = null;
		if (mustRemove)
		{
			url = constructUrl("deleteBookmark", null);
		}
		else
		{
			url = constructUrl("saveBookmark", null);
		}
		client.post(url, params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("HANDLE FAVORITES WS RESPONSE:" + response);
				boolean isOk = response.optBoolean("success");
				if (isOk)
				{
					onFinish.onFinishClient(isOk, response.optString("msg"));
				}
				else
				{
					onFinish.onFinishClient(isOk, response.optString("error"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}
		});
	}

	/**
	 * Loads the user's bookmarks from the same bookmarks endpoint that getDocumentList uses for
	 * "mylibrary", but passes them to populateFavorites instead.
	 */
	public void userPopulateFavorites(final Context context, final OnFinishClientListener onFinish)
	{
		RequestParams params = new RequestParams();
		params.put("userId", DataManager.getInstance(context).getUserId());
		String url = constructUrl("bookmarks", null);
		client.get(url, params, new JsonHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				Consts.log("POPULATE FAVORITES WS RESPONSE:" + response);
				boolean isOk = response.optBoolean("success");
				if (isOk)
				{
					DataManager.getInstance(context).populateFavorites(response.optJSONArray("items"));
					onFinish.onFinishClient(isOk, response.optString("msg"));
				}
				else
				{
					onFinish.onFinishClient(isOk, response.optString("error"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				super.onFailure(statusCode, headers, throwable, errorResponse);
				displayErrorWS(errorResponse, onFinish);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				super.onFailure(statusCode, headers, responseString, throwable);
				displayErrorWS(new JSONObject(), onFinish);
			}
		});
	}
	
	/**
	 * Shared failure path for the request handlers, always reporting false. A null error body
	 * yields the fixed no-connection message; otherwise the body's error field is used, which is
	 * an empty string when that field is absent.
	 */
	private void displayErrorWS(JSONObject errorResponse, final OnFinishClientListener onFinish)
	{
		if(errorResponse != null){
			onFinish.onFinishClient(false, errorResponse.optString("error"));
		}else{
			onFinish.onFinishClient(false, "Aucune connexion internet. Assurez-vous d’être connecté pour accéder au service.");
		}
	}

	/**
	 * Builds each web service URL as BASE_URL, then the endpoint name, then a query with the
	 * service token and the app name. For "login" the result is BASE_URL + "login?token=" +
	 * TOKEN_WS + "&app=360medical". extraAppend is added raw after that, so it must begin with "&"
	 * to add parameters; every call in this class passes null.
	 */
	private String constructUrl(String urlToAppend, String extraAppend)
	{
		String finalUrlString = Consts.BASE_URL;
		finalUrlString += urlToAppend;
		finalUrlString += "?token=" + Consts.TOKEN_WS;
		finalUrlString += "&app=360medical";
		if (extraAppend != null)
		{
			finalUrlString += extraAppend;
		}

		return finalUrlString;
	}

	/**
	 * Uploads all stored track events in one JSON POST to TRACKING_URL, which does not go through
	 * constructUrl. The caller gets no callback.
	 */
	public void sendTrackEvents(final Context context)
	{
		ArrayList<TrackEvent> events = DataManager.getInstance(context).getTrackEvents();
		// A null or empty list sends nothing.
		if(events!=null && events.size()>0){
			try
			{
				// The body has the form {"token": ..., "event_store": "my_events", "events_data":
				// [...]}, with one array entry per event from getEventFormatted.
				JSONObject params = new JSONObject();
				params.put("token", Consts.TOKEN_TRACKING);
				params.put("event_store", "my_events");
				JSONArray array = new JSONArray();
				for(int i = 0; i<events.size();i++){
					array.put(events.get(i).getEventFormatted());
				}
				params.put("events_data",array);
				// The body is encoded as UTF-8. The checked encoding and JSON exceptions are only
				// printed, so either one simply skips the upload.
				StringEntity entity = new StringEntity(params.toString(), "UTF-8");
				client.post(context, Consts.TRACKING_URL, entity, "application/json", new JsonHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response)
					{
						super.onSuccess(statusCode, headers, response);
						boolean isOk = response.optBoolean("success");
						// Events are cleared only after a reply with success true. On any other
						// reply, or on a network failure, they stay stored and are sent again by
						// the next call.
						if(isOk){
							DataManager.getInstance(context).clearTrackEvents();
						}
					}

				}

				);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Applies incremental SQL updates to the local database. It asks offlineupdate for changes
	 * since the last stored micro-update date, downloads the returned file and runs its text
	 * through DatabaseAdapter.
	 */
	public void updateDatabaseWithDate(final Context context)
	{
		String date = DataManager.getInstance(context).getLastDataBaseMicroUpdateDate();
		// An empty stored date skips the whole update, as does a local database that
		// DataBaseHelper.checkDataBase does not find.
		if (!date.equals(""))
		{
			if (DataBaseHelper.checkDataBase(context))
			{
				RequestParams params = new RequestParams();
				params.put("userId", DataManager.getInstance(context).getUserId());
				params.put("date", date);
				client.get(constructUrl("offlineupdate", null), params, new JsonHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response)
					{
						Consts.log("OFFLINE UPDATE WS RESPONSE:" + response);
						if (response.optBoolean("success"))
						{
							// ok download the file
							String downloadPath = response.optString("filepath");
							// An empty or absent filepath means there is nothing to download, and
							// the method ends without changes.
							if (!downloadPath.equals(""))
							{
								// A separate client does the download; inside the handler this
								// local variable hides the shared field.
								AsyncHttpClient client = new AsyncHttpClient();
								// FileAsyncHttpResponseHandler, given the context, saves the
								// response body to a file that onSuccess receives.
								client.get(downloadPath, new FileAsyncHttpResponseHandler(context)
								{

									// Download failures are ignored. The stored date stays the
									// same, so the next call asks for the same updates again.
									@Override
									public void onFailure(int statusCode, Header[] headers, Throwable e, File file)
									{
									}

									@Override
									public void onSuccess(int statusCode, Header[] headers, File file)
									{
										// read the file to populate database
										String fileTextSQL = Utils.getStringFromFile(file);
										// File text of 20 characters or fewer is not applied and
										// leaves the stored date unchanged.
										if (fileTextSQL.length() > 20)
										{
											DatabaseAdapter.getInstance(context).updateDatabase(fileTextSQL);
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											// The new micro-update date is the device's local time
											// when the update ran, not a time sent by the server.
											String dateFormated = sdf.format(Calendar.getInstance().getTime());
											// fall back to the kk pattern if the hour was not substituted
											if (dateFormated.contains("HH"))
											{
												SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
												dateFormated = sdf2.format(Calendar.getInstance().getTime());
											}
											DataManager.getInstance(context).saveDataBaseMicroUpdateDate(dateFormated);
										}
									}

								});
							}
						}
					}

					// when the response returned by REST has Http response
					// code other than '200'
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
					{
						// Query failures are only passed to the base class. No date is changed,
						// and nothing is reported to the caller.
						super.onFailure(statusCode, headers, throwable, errorResponse);
					}
				});
			}
		}

	}

}
