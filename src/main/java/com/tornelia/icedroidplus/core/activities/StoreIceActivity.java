/*
 * Lists one store's items and keeps its cart button up to date. The launching intent selects the
 * store type and menu, and a fresh cart is created for it before the base class builds the views.
 * One background task then fetches settings, items, menu times (dining only) and delivery pages.
 * On success it publishes them to the static fields and list; on failure it shows an error text.
 * The static cart tells this screen of every change, and the listener is removed when the screen
 * is destroyed.
 */
package com.tornelia.icedroidplus.core.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.StoreInfo;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreMenuTime;
import com.tornelia.icedroidplus.core.domain.StoreRemotePages;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.fragments.StoreItemDetailDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreOrderDialogFragment;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceStoreCartManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A store (dining, spa, laundry/valet, request items or a custom store): its items from the
 * server, the detail dialog on an item, and the cart button that opens checkout. The store's
 * state is static, as the store dialogs read it: the cart, the type, the store's settings and its
 * remote delivery pages (null when the store has none).
 */
public class StoreIceActivity extends BaseIceActivity
{
	/**
	 * Replaced on every onCreate, so the dialogs always work with the cart of the store opened
	 * most recently.
	 */
	public static IceStoreCartManager CART;
	public static StoreType STORE_TYPE;
	public static StoreInfo STORE_INFO;
	public static StoreRemotePages STORE_DELIVERY_INFO;
	/**
	 * Never null: a missing "menuId" extra is stored as "", so the request always carries a menuId
	 * string.
	 */
	public static String CUSTOM_STORE_MENU_ID = "";

	private String title;
	private boolean overrideAuthentication;
	/**
	 * The loaded items, in the same order as the list rows, so a clicked row's position is also
	 * its index here.
	 */
	private final List<StoreItem> items = new ArrayList<>();

	private TextViewPlus titleView;
	private TextViewPlus message;
	private ButtonPlus cartButton;
	private ProgressBar progress;
	private ListView itemList;

	/**
	 * Kept in a field so the same instance can be removed in onDestroy; the lambda calls an
	 * instance method and so holds this activity.
	 */
	private final IceStoreCartManager.OnItemsChangedListener onCartChangedListener = (item, added, original) -> updateCartButton();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		title = getIntent().getStringExtra("title");
		overrideAuthentication = getIntent().getBooleanExtra("overrideAuthentication", false);
		// These statics are set before super.onCreate because the base class calls
		// setIceDescriptions, which reads CART and STORE_INFO through updateCartButton, and
		// setListeners, which registers on CART.
		STORE_TYPE = (StoreType) getIntent().getSerializableExtra("storeType");
		CUSTOM_STORE_MENU_ID = getIntent().getStringExtra("menuId") != null ? getIntent().getStringExtra("menuId") : "";
		CART = new IceStoreCartManager(this, STORE_TYPE);
		// Clearing the previous store's settings and delivery pages keeps the cart button disabled
		// until this store's data has loaded.
		STORE_INFO = null;
		STORE_DELIVERY_INFO = null;

		super.onCreate(savedInstanceState, R.layout.store_ice_activity_layout);
		// Called after super.onCreate so that progress, message and itemList are bound before the
		// task's onPostExecute uses them.
		loadStore();
	}

	@Override
	protected void getViews()
	{
		titleView = (TextViewPlus) findViewById(R.id.storeiceactivity_title);
		message = (TextViewPlus) findViewById(R.id.storeiceactivity_message);
		cartButton = (ButtonPlus) findViewById(R.id.storeiceactivity_cart);
		progress = (ProgressBar) findViewById(R.id.storeiceactivity_progress);
		itemList = (ListView) findViewById(R.id.storeiceactivity_items);
		findViewById(R.id.storeiceactivity_header).setBackground(mTheme.colorHeaderBgGradient(this));
	}

	@Override
	protected void setIceDescriptions()
	{
		titleView.setText(title);
		updateCartButton();
	}

	@Override
	protected void setListeners()
	{
		CART.addOnItemsChangedListeners(onCartChangedListener);
		cartButton.setOnClickListener(v -> {
			Bundle args = new Bundle();
			args.putBoolean("overrideAuthentication", overrideAuthentication);
			StoreOrderDialogFragment order = new StoreOrderDialogFragment();
			order.setArguments(args);
			order.show(getFragmentManager(), "StoreOrderDialogFragment");
		});
		itemList.setOnItemClickListener((parent, row, position, id) -> {
			Bundle args = new Bundle();
			args.putParcelable("item", items.get(position));
			args.putBoolean("edit", false);
			args.putString("title", title);
			args.putBoolean("upsell", false);
			StoreItemDetailDialogFragment detail = new StoreItemDetailDialogFragment();
			detail.setArguments(args);
			detail.show(getFragmentManager(), "StoreItemDetailDialogFragment");
		});
	}

	@Override
	protected void onDestroy()
	{
		// Without this the static cart would keep notifying a destroyed screen and keep it in
		// memory.
		CART.removeOnItemsChangedListeners(onCartChangedListener);
		super.onDestroy();
	}

	private void updateCartButton()
	{
		// The cart stays disabled until the store's settings have loaded, because the checkout
		// dialog depends on them.
		boolean ready = STORE_INFO != null;
		cartButton.setEnabled(ready);
		// With label L and an empty cart the text is "L (0)". With two items after loading, the
		// cart total is appended in currency form; before loading, only the count is shown.
		cartButton.setText(IceDescriptions.get("stores", "cartTitleLabel") + " (" + CART.getItemCount() + ")"
				+ (ready && CART.getItemCount() > 0 ? " " + CART.getCartTotal().toCurrencyString() : ""));
	}

	/**
	 * Loads the store's settings, items, menu times (dining) and remote delivery pages from the
	 * store type's service: each type's paths sit beside its SaveOrder path.
	 */
	@SuppressWarnings("rawtypes")
	private void loadStore()
	{
		// The service folder is the part of the type's SaveOrder path before the first slash, so a
		// path of the form "X/saveOrder" gives icsUrl + "X/", and every call below appends its own
		// method name.
		final String service = GlobalSettings.getInstance().icsUrl + STORE_TYPE.getStoreSaveOrder().split("/")[0] + "/";
		final JSONBuilder request = new JSONBuilder();
		request.addField("languageId", PropertyLanguage.getInstance().getLanguageId(this));
		request.addField("menuId", CUSTOM_STORE_MENU_ID);

		new AsyncTask<Object, Object, Boolean>()
		{
			private StoreInfo info;
			private StoreRemotePages delivery;
			private final List<StoreItem> loaded = new ArrayList<>();

			@Override
			protected Boolean doInBackground(Object... params)
			{
				// Both requests are made before either is checked. If either fails, the load fails
				// and no static field is changed, because the results are published only in
				// onPostExecute.
				ServiceResponse infoResponse = Utility.post(service + "getStoreInfo", request.toString());
				ServiceResponse itemsResponse = Utility.post(service + "getItems", request.toString());
				if (!infoResponse.success() || !itemsResponse.success())
					return false;
				info = StoreInfo.parseJson(infoResponse.mResponse);
				loaded.addAll(StoreItem.parseJsonList(itemsResponse.mResponse, STORE_TYPE));

				// Only dining stores fetch menu times, and for them a failed fetch fails the whole
				// load.
				if (STORE_TYPE.equals(StoreType.DINING))
				{
					ServiceResponse timesResponse = Utility.post(service + "getMenuTimes", request.toString());
					if (!timesResponse.success())
						return false;
					List<StoreMenuTime> menuTimes = StoreMenuTime.parseJsonList(timesResponse.mResponse);
					CART.currentMenuTimes = menuTimes;
					// Each item gets its own copy of the list of times, so changing one item's
					// availability list does not change another's.
					for (StoreItem item : loaded)
					{ item.itemAvailability = new ArrayList<>(menuTimes); }
				}

				// A store without remote delivery answers with no pages.
				ServiceResponse deliveryResponse = Utility.post(service + "getRemoteDelivery", request.toString());
				// Delivery is optional: a failed call, or a reply without the pages field, leaves
				// delivery null, which still counts as success.
				if (deliveryResponse.success() && deliveryResponse.mResponse != null && deliveryResponse.mResponse.contains(StoreRemotePages.PAGES))
					delivery = StoreRemotePages.parseJson(deliveryResponse.mResponse);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean success)
			{
				// The progress bar is hidden on both success and failure.
				progress.setVisibility(View.GONE);
				if (!success)
				{
					message.setText(IceDescriptions.get("request", "errorText"));
					message.setVisibility(View.VISIBLE);
					return;
				}
				// The statics and the items list change only on success; a failed load leaves them
				// as they were.
				STORE_INFO = info;
				STORE_DELIVERY_INFO = delivery;
				items.clear();
				items.addAll(loaded);

				List<Map<String, String>> rows = new ArrayList<>();
				for (StoreItem item : items)
				{
					Map<String, String> row = new HashMap<>();
					row.put("name", item.name);
					// A null, zero or negative price shows the complimentary label; only a
					// positive price is formatted as currency.
					row.put("price", item.price != null && item.price.value.signum() > 0 ? item.price.toCurrencyString()
							: IceDescriptions.get("currency", "complimentaryItemLabel"));
					rows.add(row);
				}
				itemList.setAdapter(new SimpleAdapter(StoreIceActivity.this, rows, android.R.layout.simple_list_item_2,
						new String[] {"name", "price"}, new int[] {android.R.id.text1, android.R.id.text2}));
				// The list is still given an adapter when empty, and the empty-store message is
				// shown alongside it.
				if (items.isEmpty())
				{
					message.setText(IceDescriptions.get("stores", "emptyOrderText"));
					message.setVisibility(View.VISIBLE);
				}
				// Runs after STORE_INFO is set, so this call enables the cart button and adds the
				// total.
				updateCartButton();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
