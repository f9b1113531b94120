/*
 * Shows the category list from the server and lets the user add and delete categories. onCreate
 * inflates the layout and binds the views in initialize, then initializeLogic sends two GET
 * requests to /api/categories and wires the back and add buttons. Each GET response builds its own
 * list adapter on the UI thread from the response's data array. Both adapters draw the same row of
 * type icon, name and type label; only the second adds a delete button. When both lists are
 * non-empty the second adapter ends up shown, whichever response arrives first. Adding or deleting
 * counts only when the response's status is true, after which the activity finishes and relaunches
 * with its own intent so the list is fetched again.
 */
package com.rendaro.app;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class CategoryActivity extends AppCompatActivity {

	private LinearLayout linear2;
	private ListView category_list;
	private LinearLayout empty_view;
	private TextView back_btn;
	private TextView textview4;
	private TextView add_btn;
	private TextView textview5;
	private TextView textview6;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.category);
		// initialize must run before initializeLogic, because the listeners and callbacks set
		// there dereference the view fields it fills; in the other order they would be null.
		initialize(_savedInstanceState);
		initializeLogic();
	}

	/**
	 * Looks up each view by id in the layout just set by setContentView; an id not found there
	 * leaves its field null until it is used.
	 */
	private void initialize(Bundle _savedInstanceState) {
		linear2 = findViewById(R.id.linear2);
		category_list = findViewById(R.id.category_list);
		empty_view = findViewById(R.id.empty_view);
		back_btn = findViewById(R.id.back_btn);
		textview4 = findViewById(R.id.textview4);
		add_btn = findViewById(R.id.add_btn);
		textview5 = findViewById(R.id.textview5);
		textview6 = findViewById(R.id.textview6);
	}

	/**
	 * Sets the first fetch and the first pair of button listeners inside a bare block. Then it
	 * sends a second fetch through a Runnable whose run() is called at once on the same thread,
	 * and sets the button listeners again. A view keeps only one click listener, so the pair set
	 * at the end is the one that takes effect.
	 */
	private void initializeLogic() {

		{
			back_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _view) {
					finish();
				}
			});

			// Expects a JSON object whose data field is an array of category objects with name and
			// type. The result is handed to runOnUiThread so the view and Toast calls run on the
			// UI thread, whichever thread the client calls back on.
			ApiClient.get(getApplicationContext(), "/api/categories", new ApiClient.ApiCallback() {
				@Override
				public void onSuccess(final String response) {
					runOnUiThread(new Runnable() { public void run() {
						try {
							// A body that is not JSON, or that lacks a data array, throws here and
							// reaches the catch below, which shows the exception message in a
							// Toast and leaves the list as it was.
							final org.json.JSONArray data = new org.json.JSONObject(response).getJSONArray("data");
							// An empty array hides the list and shows the placeholder view
							// instead; no adapter is set in that case.
							if (data.length() == 0) {
								category_list.setVisibility(View.GONE);
								empty_view.setVisibility(View.VISIBLE);
							} else {
								category_list.setVisibility(View.VISIBLE);
								empty_view.setVisibility(View.GONE);
								// The adapter reads straight from the captured JSON array, so
								// getCount follows its length; for three categories it returns 3
								// and getView is asked for positions 0 to 2.
								final android.widget.BaseAdapter adapter = new android.widget.BaseAdapter() {
									@Override public int getCount() { return data.length(); }
									// getItem gives null and getItemId gives the position, so
									// anything asking the list for an item object gets nothing
									// back.
									@Override public Object getItem(int i) { return null; }
									@Override public long getItemId(int i) { return i; }
									@Override
									public android.view.View getView(int index, android.view.View v, android.view.ViewGroup p) {
										// The recycled view argument is ignored, so every call
										// builds a fresh row. Padding, margins and the 80 by 80
										// icon size are raw pixels, while the text sizes are in
										// scaled pixels.
										android.widget.LinearLayout row = new android.widget.LinearLayout(getApplicationContext());
										row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
										row.setBackgroundColor(0xFF1C2030);
										row.setPadding(32, 24, 32, 24);
										row.setGravity(android.view.Gravity.CENTER_VERTICAL);
										android.widget.LinearLayout.LayoutParams rp = new android.widget.LinearLayout.LayoutParams(
											android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
											android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
										rp.setMargins(0,0,0,16);
										row.setLayoutParams(rp);

										try {
											// A malformed item throws partway through and the
											// empty catch keeps whatever was already added, so a
											// row can come back with no children or with only the
											// icon.
											org.json.JSONObject item = data.getJSONObject(index);
											String name = item.getString("name");
											// Any type other than exactly income, including a
											// differently cased one, is drawn as an expense.
											boolean isIncome = item.getString("type").equals("income");

											// Type icon
											android.widget.TextView typeTV = new android.widget.TextView(getApplicationContext());
											android.widget.LinearLayout.LayoutParams tp = new android.widget.LinearLayout.LayoutParams(80, 80);
											tp.setMargins(0,0,24,0);
											typeTV.setLayoutParams(tp);
											typeTV.setGravity(android.view.Gravity.CENTER);
											// The icon and the badge share the pair of colors
											// chosen by isIncome, so an income row matches its
											// down arrow with the Income label.
											typeTV.setText(isIncome ? "↓" : "↑");
											typeTV.setTextColor(0xFFFFFFFF);
											typeTV.setTextSize(16);
											typeTV.setBackgroundColor(isIncome ? 0xFF22C55E : 0xFFEF4444);
											row.addView(typeTV);

											// Name
											android.widget.TextView nameTV = new android.widget.TextView(getApplicationContext());
											// Zero width with weight 1 lets the name take all the
											// space left after the icon and the label, pushing the
											// label to the right edge.
											nameTV.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
												0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
											nameTV.setText(name);
											nameTV.setTextColor(0xFFE8EDF5);
											nameTV.setTextSize(14);
											nameTV.setTypeface(null, android.graphics.Typeface.BOLD);
											row.addView(nameTV);

											// Type badge
											android.widget.TextView typeBadge = new android.widget.TextView(getApplicationContext());
											typeBadge.setText(isIncome ? "Income" : "Expense");
											typeBadge.setTextColor(isIncome ? 0xFF22C55E : 0xFFEF4444);
											typeBadge.setTextSize(12);
											row.addView(typeBadge);

										} catch (Exception e) {}
										return row;
									}
								};
								// The fetch below may finish first: its adapter, with delete buttons, stays.
								if (category_list.getAdapter() == null) category_list.setAdapter(adapter);
							}
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}});
				}
				@Override public void onError(String error) {
					runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplicationContext(), "Connection failed!", Toast.LENGTH_SHORT).show(); }});
				}
			});

			add_btn.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// The dialog builder is given the activity rather than the application
					// context, since a dialog window needs an activity; the inner views use the
					// application context.
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(CategoryActivity.this);
					builder.setTitle("Add Category");

					android.widget.LinearLayout dl = new android.widget.LinearLayout(getApplicationContext());
					dl.setOrientation(android.widget.LinearLayout.VERTICAL);
					dl.setPadding(48,24,48,0);

					final android.widget.EditText nameInput = new android.widget.EditText(getApplicationContext());
					nameInput.setHint("Category Name");
					dl.addView(nameInput);

					// Type spinner
					android.widget.Spinner typeSpinner = new android.widget.Spinner(getApplicationContext());
					// The spinner offers only the two type strings the list is read with, so the
					// chosen value is put into the JSON below without escaping.
					android.widget.ArrayAdapter<String> typeAdapter = new android.widget.ArrayAdapter<String>(
						getApplicationContext(), android.R.layout.simple_spinner_item,
						new String[]{"expense", "income"});
					typeSpinner.setAdapter(typeAdapter);
					dl.addView(typeSpinner);

					builder.setView(dl);
					builder.setPositiveButton("Save", new android.content.DialogInterface.OnClickListener() {
						@Override public void onClick(android.content.DialogInterface d, int w) {
							// Trimming makes a name of only spaces count as empty. The dialog
							// still closes on Save, so the typed text is lost and the dialog must
							// be opened again.
							String cName = nameInput.getText().toString().trim();
							String cType = typeSpinner.getSelectedItem().toString();
							if (cName.isEmpty()) {
								Toast.makeText(getApplicationContext(), "Enter category name", Toast.LENGTH_SHORT).show();
								return;
							}
							// JSONObject.quote escapes the free-text name and adds its quotes; for
							// name Food and type expense the body is
							// {"name":"Food","type":"expense","icon":"bi-tag","color":"#6366F1"}.
							String json = "{\"name\":" + org.json.JSONObject.quote(cName) + ",\"type\":\"" + cType + "\",\"icon\":\"bi-tag\",\"color\":\"#6366F1\"}";
							ApiClient.post(getApplicationContext(), "/api/categories", json, new ApiClient.ApiCallback() {
								@Override public void onSuccess(final String resp) {
									runOnUiThread(new Runnable() { public void run() {
										try {
											org.json.JSONObject j = new org.json.JSONObject(resp);
											// A missing status or message, or a body that is not
											// JSON, throws into the empty catch, so no Toast
											// appears at all.
											if (j.getBoolean("status")) {
												Toast.makeText(getApplicationContext(), "Category added!", Toast.LENGTH_SHORT).show();
												// Relaunching with the same intent rebuilds the
												// screen, so both fetches run again and the list is
												// read afresh.
												finish(); startActivity(getIntent());
											} else {
												Toast.makeText(getApplicationContext(), j.getString("message"), Toast.LENGTH_SHORT).show();
											}
										} catch (Exception e) {}
									}});
								}
								@Override public void onError(String err) {
									runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplicationContext(), "Connection failed!", Toast.LENGTH_SHORT).show(); }});
								}
							});
						}
					});
					builder.setNegativeButton("Cancel", null);
					builder.show();
				}
			});
		}
		
		// Fetch categories
		new Runnable() {
			@Override
			public void run() {
				// Same request as the first fetch; both are in flight at once, and their responses
				// may return in either order.
				ApiClient.get(getApplicationContext(), "/api/categories", new ApiClient.ApiCallback() {
					@Override
					public void onSuccess(final String response) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									org.json.JSONObject data = new org.json.JSONObject(response);
									// Parsing mirrors the first fetch, with the same Toast when
									// the body is not JSON or lacks data.
									final org.json.JSONArray categories = data.getJSONArray("data");
									if (categories.length() == 0) {
										category_list.setVisibility(View.GONE);
										empty_view.setVisibility(View.VISIBLE);
									} else {
										category_list.setVisibility(View.VISIBLE);
										empty_view.setVisibility(View.GONE);
										android.widget.BaseAdapter adapter = new android.widget.BaseAdapter() {
											@Override public int getCount() { return categories.length(); }
											@Override public Object getItem(int pos) { return null; }
											@Override public long getItemId(int pos) { return pos; }
											@Override
											public android.view.View getView(int pos, android.view.View v, android.view.ViewGroup parent) {
												android.widget.LinearLayout row = new android.widget.LinearLayout(getApplicationContext());
												row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
												row.setBackgroundColor(0xFF1C2030);
												row.setPadding(32, 24, 32, 24);
												row.setGravity(android.view.Gravity.CENTER_VERTICAL);
												android.widget.LinearLayout.LayoutParams rp = new android.widget.LinearLayout.LayoutParams(
													android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
													android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
												rp.setMargins(0,0,0,16);
												row.setLayoutParams(rp);

												try {
													org.json.JSONObject item = categories.getJSONObject(pos);
													// The id is read before anything is added and is
													// captured by the delete listener below, so an item
													// without an id yields a row with no children.
													final String catId = item.getString("id");
													String name = item.getString("name");
													boolean isIncome = item.getString("type").equals("income");

													// Type icon
													android.widget.TextView typeTV = new android.widget.TextView(getApplicationContext());
													android.widget.LinearLayout.LayoutParams tp = new android.widget.LinearLayout.LayoutParams(80, 80);
													tp.setMargins(0,0,24,0);
													typeTV.setLayoutParams(tp);
													typeTV.setGravity(android.view.Gravity.CENTER);
													typeTV.setText(isIncome ? "↓" : "↑");
													typeTV.setTextColor(0xFFFFFFFF);
													typeTV.setTextSize(16);
													typeTV.setBackgroundColor(isIncome ? 0xFF22C55E : 0xFFEF4444);
													row.addView(typeTV);

													// Name
													android.widget.TextView nameTV = new android.widget.TextView(getApplicationContext());
													nameTV.setLayoutParams(new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
													nameTV.setText(name);
													nameTV.setTextColor(0xFFE8EDF5);
													nameTV.setTextSize(14);
													nameTV.setTypeface(null, android.graphics.Typeface.BOLD);
													row.addView(nameTV);

													// Type label
													android.widget.TextView typeBadge = new android.widget.TextView(getApplicationContext());
													typeBadge.setText(isIncome ? "Income" : "Expense");
													typeBadge.setTextColor(isIncome ? 0xFF22C55E : 0xFFEF4444);
													typeBadge.setTextSize(12);
													// Unlike the first adapter's label, this one gets a
													// right margin, which keeps a gap before the delete
													// button added after it.
													android.widget.LinearLayout.LayoutParams bp = new android.widget.LinearLayout.LayoutParams(
														android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
													bp.setMargins(0,0,16,0);
													typeBadge.setLayoutParams(bp);
													row.addView(typeBadge);

													// Delete btn
													android.widget.TextView delBtn = new android.widget.TextView(getApplicationContext());
													delBtn.setText("🗑");
													delBtn.setTextSize(18);
													// Tapping the bin only opens a confirmation; the
													// request is sent from the Delete button, and Cancel
													// just closes the dialog.
													delBtn.setOnClickListener(new android.view.View.OnClickListener() {
														@Override public void onClick(android.view.View tv) {
															new android.app.AlertDialog.Builder(CategoryActivity.this)
																.setTitle("Delete Category")
																.setMessage("Are you sure? This will also delete related transactions!")
																.setPositiveButton("Delete", new android.content.DialogInterface.OnClickListener() {
																	@Override public void onClick(android.content.DialogInterface d, int which) {
																		// The path ends in the id captured for this row, for
																		// example /api/categories/7 for an item whose id is
																		// 7.
																		ApiClient.delete(getApplicationContext(), "/api/categories/" + catId, new ApiClient.ApiCallback() {
																			@Override public void onSuccess(String resp) {
																				runOnUiThread(new Runnable() { public void run() {
																					// Only a response whose status is true counts as deleted.
																					boolean deleted = false;
																					try { deleted = new org.json.JSONObject(resp).getBoolean("status"); } catch (Exception e) {}
																					if (!deleted) { Toast.makeText(getApplicationContext(), "Failed!", Toast.LENGTH_SHORT).show(); return; }
																					Toast.makeText(getApplicationContext(), "Category deleted!", Toast.LENGTH_SHORT).show();
																					// The screen restarts so the next fetch leaves out
																					// the deleted row.
																					finish(); startActivity(getIntent());
																				}});
																			}
																			@Override public void onError(String err) {
																				// A transport error shows the same Failed! Toast as
																				// a false or unreadable status, so the user cannot
																				// tell them apart.
																				runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplicationContext(), "Failed!", Toast.LENGTH_SHORT).show(); }});
																			}
																		});
																	}
																})
																.setNegativeButton("Cancel", null).show();
														}
													});
													row.addView(delBtn);

												} catch (Exception e) {}
												// Returned even when the item failed to parse, so
												// the list always receives a view for each position.
												return row;
											}
										};
										// This adapter replaces the one of the fetch above, if that
										// finished first. Only rows built by this adapter carry a
										// delete button.
										category_list.setAdapter(adapter);
									}
								} catch (Exception e) {
									Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
					@Override
					public void onError(String error) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() { Toast.makeText(getApplicationContext(), "Connection failed!", Toast.LENGTH_SHORT).show(); }
						});
					}
				});
			}
		}.run();
		
		// Replaces the back listener set in the block above; both simply finish the activity.
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				finish();
			}
		});
		
		// Replaces the add listener set in the block above with one that builds the same dialog
		// and sends the same request.
		add_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(CategoryActivity.this);
				builder.setTitle("Add Category");

				android.widget.LinearLayout dl = new android.widget.LinearLayout(getApplicationContext());
				dl.setOrientation(android.widget.LinearLayout.VERTICAL);
				dl.setPadding(48,24,48,0);
				final android.widget.EditText nameInput = new android.widget.EditText(getApplicationContext());
				nameInput.setHint("Category Name");
				dl.addView(nameInput);

				android.widget.Spinner typeSpinner = new android.widget.Spinner(getApplicationContext());
				android.widget.ArrayAdapter<String> adp = new android.widget.ArrayAdapter<String>(
					getApplicationContext(), android.R.layout.simple_spinner_item, new String[]{"expense", "income"});
				typeSpinner.setAdapter(adp);
				dl.addView(typeSpinner);
				builder.setView(dl);

				builder.setPositiveButton("Save", new android.content.DialogInterface.OnClickListener() {
					@Override public void onClick(android.content.DialogInterface d, int w) {
						String cName = nameInput.getText().toString().trim();
						String cType = typeSpinner.getSelectedItem().toString();
						// As above, an empty trimmed name only shows a Toast and nothing is sent.
						if (cName.isEmpty()) { Toast.makeText(getApplicationContext(), "Enter category name", Toast.LENGTH_SHORT).show(); return; }
						String json = "{\"name\":" + org.json.JSONObject.quote(cName) + ",\"type\":\"" + cType + "\",\"icon\":\"bi-tag\",\"color\":\"#6366F1\"}";
						ApiClient.post(getApplicationContext(), "/api/categories", json, new ApiClient.ApiCallback() {
							@Override public void onSuccess(final String resp) {
								runOnUiThread(new Runnable() { public void run() {
									try {
										org.json.JSONObject j = new org.json.JSONObject(resp);
										if (j.getBoolean("status")) {
											Toast.makeText(getApplicationContext(), "Category added!", Toast.LENGTH_SHORT).show();
											// The relaunch uses this activity's own intent, so the
											// new instance starts the same way and fetches the
											// list again.
											finish(); startActivity(getIntent());
										} else {
											Toast.makeText(getApplicationContext(), j.getString("message"), Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {}
								}});
							}
							@Override public void onError(String err) {
								runOnUiThread(new Runnable() { public void run() { Toast.makeText(getApplicationContext(), "Connection failed!", Toast.LENGTH_SHORT).show(); }});
							}
						});
					}
				});
				builder.setNegativeButton("Cancel", null);
				builder.show();
			}
		});
	}
}
