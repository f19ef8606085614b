/*
 * Lists menu products in two row kinds, group rows and plain product rows, each with its own
 * layout and view holder. getView picks the kind from isGroup, reuses the holder stored in a
 * recycled row's tag, and fills it through setItem, which loads images through the shared
 * ImageLoader with one set of options. Product rows show price, the currency from setMenuCurrency,
 * a favorite background and an order button whose clicks reach the Callback with the product id
 * read from the button's tag. setItems replaces the contents and refreshes the list.
 */
package ru.britezo.traktir.guest.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.Product;
import ru.britezo.traktir.guest.helpers.Utils;

public class MenuAdapter extends BaseAdapter {

	private final List<Product> items = new ArrayList<Product>();
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private LayoutInflater inflater;
	private String menuCurrency = "";
	private Callback listener;
	/**
	 * One instance serves every product row; it reads the Long tag written in ViewHolder.setItem,
	 * and clicks are dropped while no listener is set.
	 */
	private View.OnClickListener orderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(listener!=null)
				listener.onAddProductToOrder((Long) v.getTag());
		}
	};;

	public MenuAdapter(Context context, List<Product> items) {
		inflater = LayoutInflater.from(context);
		setItems(items);
		initImageLoadPreferences();
	}
	
	/**
	 * Установить валюту для текущего меню
	 */
	public MenuAdapter setMenuCurrency(String menuCurrency) {
		this.menuCurrency = menuCurrency;
		return this;
	}
	
	public void setListener(Callback listener) {
		this.listener = listener;
	}
	
	private void initImageLoadPreferences() {
		imageLoader = ImageLoader.getInstance();
		// The same default picture serves as stub, empty-URI and failure image; results are cached
		// in memory and on disk.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.img_product_default_small)
		.showImageForEmptyUri(R.drawable.img_product_default_small)
		.showImageOnFail(R.drawable.img_product_default_small)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		
	}
	
	public void setItems(List<Product> items) {
		// Items are copied into the adapter's own list; input that Utils.isEmpty reports empty
		// leaves the adapter with no rows.
		this.items.clear();
		if(!Utils.isEmpty(items))
			this.items.addAll(items);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Product getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids use _id, while the order button reports productId.
		return getItem(position)._id;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns, 0 for groups and 1 for products;
		// ListView recycles views only within a type, so convertView always carries the matching
		// holder.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return isGroupView(getItem(position))?0:1;
	}
	
	private boolean isGroupView(Product product) {
		return product.isGroup;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder = null;
		ViewHolderGroup holderGroup = null;
		Product product = getItem(position);
		boolean isGroupView = isGroupView(product);
		// A new row stores its holder in the tag, so later reuse skips the findViewById lookups.
		if(rowView==null) {
			if(isGroupView) {
				rowView = inflater.inflate(R.layout.list_item_product_folder, parent, false); 
				holderGroup = new ViewHolderGroup(rowView);
				rowView.setTag(holderGroup);
			} else {
				rowView = inflater.inflate(R.layout.list_item_product, parent, false); 
				holder = new ViewHolder(rowView);
				rowView.setTag(holder);
			}
		} else {
			if(isGroupView) {
				holderGroup  = (ViewHolderGroup)rowView.getTag();
			} else {
				holder = (ViewHolder)rowView.getTag();
			}
		}
		if(isGroupView) {
			holderGroup.setItem(product);
		} else {
			holder.setItem(product);
		}
		return rowView;
	}
	
	public class ViewHolder {

		public TextView titleView;
		public TextView priceView;
		public TextView currency;
		public ImageView productImage;
		public View toOrder;
		public View root;

		public ViewHolder(View rootView) {
			titleView = (TextView) rootView.findViewById(R.id.product_title);
			priceView = (TextView) rootView.findViewById(R.id.product_price);
			currency = (TextView) rootView.findViewById(R.id.currency);
			productImage = (ImageView) rootView.findViewById(R.id.product_image);
			toOrder = rootView.findViewById(R.id.to_order);
			root = rootView.findViewById(R.id.root);
		}

		public void setItem(Product item) {
			titleView.setText(item.name);
			float price = item.price;
			// A zero or negative price hides price and currency; INVISIBLE keeps their space, so
			// rows stay aligned.
			if(price>0) {
				priceView.setText(AppManager.floatFormatting(price));
				currency.setText(menuCurrency);
				priceView.setVisibility(View.VISIBLE);
				currency.setVisibility(View.VISIBLE);
			} else {
				priceView.setVisibility(View.INVISIBLE);
				currency.setVisibility(View.INVISIBLE);
			}
			// Called on every bind so a recycled row swaps in the current product's image.
			imageLoader.displayImage(item.imageUrlMini, productImage, options); 
			int status = item.status;
			// A product out of sale hides the order button; any other status shows it.
			if(status==DBHelper.PRODUCT_STATUS_OUT) {
				toOrder.setVisibility(View.INVISIBLE);
			} else {
				toOrder.setVisibility(View.VISIBLE);
			}
			// Listener and tag are reset on every bind so a recycled row reports the product it
			// now shows.
			toOrder.setOnClickListener(orderClickListener);
			toOrder.setTag(Long.valueOf(item.productId));
			boolean isFavorite =  item.isFavorite;
			// Both branches set a background, since a recycled row may still carry the favorite
			// one.
			if(isFavorite) {
				root.setBackgroundResource(R.drawable.bg_favorite);
			} else {
				root.setBackgroundResource(R.drawable.bg_product);
			}
		}
	}
	

	public class ViewHolderGroup {

		public TextView title;
		public ImageView productImage;
		public View productImageMask;

		public ViewHolderGroup(View rootView) {
			title = (TextView) rootView.findViewById(R.id.product_title);
			productImage = (ImageView) rootView.findViewById(R.id.product_image);
			productImageMask = rootView.findViewById(R.id.product_image_mask);
		}

		public void setItem(Product item) {
			title.setText(item.name);
			String url = item.imageUrlMini;
			// A row with _id 0 and isFavorite set shows a local picture; any pending load is
			// cancelled first, so an image started for a previous row cannot replace it.
			if(item._id==0&&item.isFavorite) {
				imageLoader.cancelDisplayTask(productImage);
				productImage.setImageResource(R.drawable.bg_favorites);
			} else {
				imageLoader.displayImage(url, productImage, options); 
			}
			productImageMask.setBackgroundResource(R.drawable.product_group_mask_selector);
		}
	}
	/**
	 * Implemented by the screen that owns the adapter; receives the productId of the row whose
	 * order button was clicked.
	 */
	public static interface Callback {
		public void onAddProductToOrder(long productId);
	}
}
