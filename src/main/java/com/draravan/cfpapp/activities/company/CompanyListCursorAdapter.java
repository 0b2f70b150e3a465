/*
 * Binds company rows from a cursor into list cells and highlights sponsored companies and
 * companies with a banner ad. newView inflates a single layout, caches its child views in a
 * ViewHolder stored as the view's tag, and reads the multi-day setting from shared preferences.
 * bindView then fills the cell from the current cursor row. It also writes the row's id,
 * favourite, visited and name values as tags on the favourite area. A single shared click listener
 * reads those tags and writes the toggled favourite state to Server.Companies through the content
 * resolver, sending analytics events as it goes. Banner images are shown only once Fresco has
 * cached them; until then bindView prefetches them.
 */
package com.draravan.cfpapp.activities.company;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draravan.cfpapp.DraraVan;
import com.draravan.cfpapp.CompanyPresenter;
import com.draravan.cfpapp.R;
import com.draravan.cfpapp.Utils;
import com.draravan.cfpapp.custom.CFPRequestListener;
import com.draravan.cfpapp.custom.FadedEdgeDraweeView;
import com.draravan.cfpapp.localytics.CFPLocalytics;
import com.draravan.cfpapp.provider.ActiveFairAccessor;
import com.draravan.cfpapp.provider.ColorOverrides;
import com.draravan.cfpapp.provider.Server;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;

/**
 *  Cursor Adapter for displaying the companies in the CompanyListFragment
 */
public class CompanyListCursorAdapter extends SimpleCursorAdapter{


	private static final String TAG = "CompanyList";
	private Context activity;
	/**
	 * Set in newView from shared preferences and read in bindView. Because the framework calls
	 * newView before the first bindView of a view, it is set by the time it is read.
	 */
	private String isMultiDay;
	private int layout;
	private Tracker mTracker;
	/**
	 * Set in newView according to whether the inflated layout contains a description view. Every
	 * row uses the same layout, so the flag is the same for all rows.
	 */
	private Boolean is_sponsor_with_description;
	/**
	 * Held weakly so the adapter does not keep the fragment alive.
	 */
	private WeakReference<CompanyListFragment> mCompanyListFragment;

	/**
	 * Caches the row's child views so bindView does not have to call findViewById for each bind.
	 */
	static class ViewHolder {
		public ImageView favoriteIcon;
		public TextView favoriteText;
		public TextView nameText;
		public TextView dayAndBoothText;
		public TextView descriptionText;
		public LinearLayout favoriteLayout;
		public LinearLayout featuredEmployerLayout;
		public TextView featuredEmployerTextView;
		public SimpleDraweeView logo;
		public FrameLayout companyBannerContainerLayout;
		public FadedEdgeDraweeView bannerDraweeView;
	}

	public CompanyListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Tracker gaTracker, CompanyListFragment companyListFragment) {
		super(context, layout, c, from, to, 0);
		this.layout = layout;
		// Keeps CursorAdapter's protected cursor field set to the cursor passed in.
		mCursor = c;
		activity = context;
		mTracker = gaTracker;
		mCompanyListFragment = new WeakReference<CompanyListFragment>(companyListFragment);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(layout, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.favoriteIcon = (ImageView) v.findViewById(R.id.companyListFavoriteImage);
		holder.favoriteText = (TextView) v.findViewById(R.id.companyListFavoriteText);
		holder.nameText = (TextView) v.findViewById(R.id.companyListCompanyNameData);
		holder.dayAndBoothText = (TextView) v.findViewById(R.id.companyListDayAndBooth);
		holder.favoriteLayout = (LinearLayout) v.findViewById(R.id.companyListFavoriteLayout);
		holder.featuredEmployerLayout = (LinearLayout)v.findViewById(R.id.featuredSponsorLayout);
		// The header title is looked up inside featuredSponsorLayout, so the row layout must
		// contain that layout.
		holder.featuredEmployerTextView = (TextView)holder.featuredEmployerLayout.findViewById(R.id.list_header_title);
		// The description view is optional. When the layout lacks it, descriptionText stays null
		// and bindView skips the description branch.
		if(v.findViewById(R.id.companyListDescription) != null)	{
			is_sponsor_with_description = true;
			holder.descriptionText = (TextView) v.findViewById(R.id.companyListDescription);
		} else {
			is_sponsor_with_description = false;
		}
		holder.companyBannerContainerLayout = (FrameLayout)v.findViewById(R.id.companyBannerContainer);
		holder.bannerDraweeView = (FadedEdgeDraweeView) v.findViewById(R.id.companyBannerDraweeView);

		// Logo is optional too. holder.logo stays null when the layout has no companyLogo view,
		// and bindView then skips the logo.
		if(v.findViewById(R.id.companyLogo) != null)	{
			holder.logo = (SimpleDraweeView) v.findViewById(R.id.companyLogo);
		}
		v.setTag(holder);

    SharedPreferences sp = context.getSharedPreferences(DraraVan.getSP(), Context.MODE_PRIVATE);
		// Stored as text in preferences. Any value other than "true" is treated as single-day.
		isMultiDay = sp.getString("selectedFairIsMultiDay", "false");
		// One listener serves every row. It identifies the row only through the tags that bindView
		// sets on favoriteLayout.
		holder.favoriteLayout.setOnClickListener(mOnFavoriteClickListener);
		return v;
	}


	@Override
	public void bindView(View v, Context context, Cursor c) {

		final ViewHolder holder = (ViewHolder) v.getTag();

		// Column indices are looked up again on each bind. getColumnIndex returns -1 for a column
		// the cursor lacks.
		int nameCol 					= c.getColumnIndex("name");
		int favCol 						= c.getColumnIndex("is_favorite");
		int visitedCol 					= c.getColumnIndex("is_visited");
		int idCol 						= c.getColumnIndex("_id");
		int logoPathColumn 				= c.getColumnIndex("logo_path");
		int sponsorColumnIndex 			= c.getColumnIndex("is_sponsor");
		int bannerAdBackgroundColorColumn 	= c.getColumnIndex("banner_ad_background_color");
		int bannerAdImagePathColumn 	= c.getColumnIndex("banner_ad_image_url");
		int showBannerColumn 			= c.getColumnIndex("show_banner_ad");

		// If the company is a sponsor, we display the sponsor layout above its name in the cell
		final String isSponsor = c.getString(sponsorColumnIndex);

		ColorOverrides colorOverrides = ColorOverrides.getInstance();
		int highlightCompanyListCellBackgroundColor = colorOverrides.getColor(R.color.highlight_company_list_cell_background_color);
		int highlightCompanyListCellTextColor = colorOverrides.getColor(R.color.highlight_company_list_cell_text_color);
		// Secondary text on highlighted cells uses the highlight text colour adjusted by
		// Utils.getAlphaOfColor with a factor of .54.
		int percentageOfHighlightCompanyListCellTextColor = Utils.getAlphaOfColor(highlightCompanyListCellTextColor, .54f);
		// We will show the description only if the sponsor has one
		if(is_sponsor_with_description) {
			v.setTag(R.id.IS_FEATURED_TAG,"TRUE");
			int descCol = c.getColumnIndex("description");
			String description = c.getString(descCol);
			if(TextUtils.isEmpty(description) == false ) {
				holder.descriptionText.setVisibility(View.VISIBLE);		
				holder.descriptionText.setText(description);
				holder.descriptionText.setTextColor(percentageOfHighlightCompanyListCellTextColor);
			}
			else {
				holder.descriptionText.setVisibility(View.GONE);		
			}	
		}
		else {
			v.setTag(R.id.IS_FEATURED_TAG,"FALSE");
		}
		// Only the exact lowercase string "true" marks a sponsor.
		if(isSponsor.equals("true")) {
			v.setTag(R.id.SPONSOR_TAG,"TRUE");
			holder.featuredEmployerLayout.setVisibility(View.VISIBLE);		
			holder.featuredEmployerLayout.setBackgroundColor(highlightCompanyListCellBackgroundColor);
			holder.featuredEmployerTextView.setTextColor(percentageOfHighlightCompanyListCellTextColor);
		}
		else {
			v.setTag(R.id.SPONSOR_TAG,"FALSE");
			holder.featuredEmployerLayout.setVisibility(View.GONE);
		}

		// get the name from the name data column
		final String name 		= c.getString(nameCol);
		final long id			= c.getLong(idCol);
		final String shouldShowBannerAd = c.getString(showBannerColumn);
		boolean hasCompanyBanner = false;
		// A banner is considered only when the active fair enables list banners and the row's
		// show_banner_ad is exactly "true".
		if(ActiveFairAccessor.getInstance().showBannerAdsInList() && (shouldShowBannerAd != null && shouldShowBannerAd.equals("true"))) {
			final String bannerAdBackgroundColor = c.getString(bannerAdBackgroundColorColumn);
			if(!TextUtils.isEmpty(bannerAdBackgroundColor)) {
				// Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB".
				holder.companyBannerContainerLayout.setBackgroundColor(Color.parseColor(bannerAdBackgroundColor));			
			}
			final String bannerAdImagePath = c.getString(bannerAdImagePathColumn);
			if(bannerAdImagePath != null) {
				// The banner is shown only when the image is already in Fresco's cache. An
				// impression is logged on each bind that shows it, including re-binds while
				// scrolling.
				if(Utils.isUriInFrescoCache(Uri.parse(bannerAdImagePath))) {
					hasCompanyBanner = true;
					CFPLocalytics.logLocalyticsBannerAdImpression(CFPLocalytics.COMPANY_LIST, name);
          holder.companyBannerContainerLayout.setVisibility(View.VISIBLE);		
					holder.bannerDraweeView.setImageURI(Uri.parse(bannerAdImagePath));	
					Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in_animation);
          holder.bannerDraweeView.setAnimation(fadeInAnimation);
				} else {
          // Banner not cached yet: prefetch it to disk so a later bind can show it
					CFPRequestListener cfpRequestListener = new CFPRequestListener("BANNER_AD");
					ImageRequest request = ImageRequestBuilder
						.newBuilderWithSource(Uri.parse(bannerAdImagePath))
						.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
						.setRequestListener(cfpRequestListener)
						.build();
					ImagePipeline imagePipeline = Fresco.getImagePipeline();
					// The adapter is passed as the caller context. Nothing here refreshes the row,
					// so the banner appears on the next bind after the image has been cached.
					imagePipeline.prefetchToDiskCache(request, this);
				}
			}
		}
		// Every bind sets the container's visibility, so a recycled view that showed a banner
		// hides it again.
		if(hasCompanyBanner) {
			v.setTag(R.id.BANNER_SHOWN_TAG,"TRUE");
			holder.companyBannerContainerLayout.setVisibility(View.VISIBLE);		
		} else {
			holder.companyBannerContainerLayout.setVisibility(View.GONE);
			v.setTag(R.id.BANNER_SHOWN_TAG,"FALSE");
		}
		// A cell is highlighted when it is a sponsor, has a shown banner, or both. Other cells get
		// the white background with the dark text colours.
		if(!isSponsor.equals("true") && !hasCompanyBanner) {
			v.setBackgroundColor(colorOverrides.getColor(R.color.white));
			holder.nameText.setTextColor(colorOverrides.getColor(R.color.black_eighty_seven));
			holder.favoriteText.setTextColor(colorOverrides.getColor(R.color.black_fifty_four));
			holder.dayAndBoothText.setTextColor(colorOverrides.getColor(R.color.black_fifty_four));
		}
		else {
			v.setBackgroundColor(highlightCompanyListCellBackgroundColor);
			holder.nameText.setTextColor(highlightCompanyListCellTextColor);
			holder.favoriteText.setTextColor(percentageOfHighlightCompanyListCellTextColor);
			holder.dayAndBoothText.setTextColor(percentageOfHighlightCompanyListCellTextColor);
		}
		if(holder.logo != null) {
			String logo_path = c.getString(logoPathColumn);	
			Uri imageUri;
			if(logo_path != null) { // fall back to an empty uri when no logo path is available
				imageUri = Uri.parse(logo_path);
			}
			else {	
				imageUri = Uri.parse("");
			}
			holder.logo.setImageURI(imageUri);
		}	
		// Missing or non-"true" values parse as false.
		boolean favorite		= Boolean.parseBoolean(c.getString(favCol));
		boolean visited 		= Boolean.parseBoolean(c.getString(visitedCol));

		holder.nameText.setText(name);
		v.setTag(R.id.NAME_TAG,name);
		String dayAndBooth = "";
		// Example: in a multi-day fair, day text "Day 1" and booth "12" give "Day 1 | 12". Empty
		// day text gives "N/A | 12". In a single-day fair the result is just the booth text.
		if(isMultiDay.equals("true")) {
			dayAndBooth = CompanyPresenter.getCombinedDayAttendingDisplayName(c, isMultiDay);
			if(!TextUtils.isEmpty(dayAndBooth)) {

				dayAndBooth += " | ";
			}	
			else {
				dayAndBooth += "N/A | ";
			}

		}
		dayAndBooth += CompanyPresenter.getCombinedBoothDisplayName(c);

		holder.dayAndBoothText.setText(dayAndBooth);	

		// The star icon and label depend only on favourite state. The visited value is passed but
		// does not change the drawable.
		setupFavoritesViewStateDrawable(holder, favorite, visited);

		// These tags carry the row's state to mOnFavoriteClickListener, because recycled views
		// give the listener no cursor position.
		holder.favoriteLayout.setTag(R.id.ID_TAG, id);
		holder.favoriteLayout.setTag(R.id.FAVORITE_TAG, favorite);
		holder.favoriteLayout.setTag(R.id.VISITED_TAG, visited);
		holder.favoriteLayout.setTag(R.id.NAME_TAG, name);
	}

	private void setupFavoritesViewStateDrawable(ViewHolder viewHolder, boolean favorite, boolean visited) {
		if(favorite) {
			viewHolder.favoriteIcon.setImageResource(R.drawable.ic_star_filled);
			viewHolder.favoriteText.setText(R.string.favorited_text);
		}
		else {
			viewHolder.favoriteIcon.setImageResource(R.drawable.ic_star_outline_24dp);
			viewHolder.favoriteText.setText("");
		}
	}

	private View.OnClickListener mOnFavoriteClickListener =

	new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// These casts rely on bindView having set all four tags on this view.
				long id = (Long) v.getTag(R.id.ID_TAG);
				boolean favorite = (Boolean) v.getTag(R.id.FAVORITE_TAG);
				boolean visited = (Boolean) v.getTag(R.id.VISITED_TAG);
				String name = (String) v.getTag(R.id.NAME_TAG);

				Log.v(TAG,"Title clicked, row %d" + Long.toString(id));

				// Toggle the new state
				ContentValues values = new ContentValues();

				// Sends a screen-view hit that carries the company name as custom dimension 3,
				// before the favourite or unfavourite event.
				mTracker.send(new HitBuilders.ScreenViewBuilder()
					.setCustomDimension(3, name)
					.build());

				// Unfavouriting also writes is_visited "false" to the provider.
				if (favorite) {
					CFPLocalytics.logLocalyticsCompanyUnfavorited(name);
					values.put("is_favorite", "false");
					values.put("is_visited", "false");
					mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("ui_action")
						.setAction("Unfavorite")
						.setLabel(name)
						.setValue(1)
						.build());
					// The tags are flipped so that another tap before the row is rebound acts on
					// the new state.
					v.setTag(R.id.FAVORITE_TAG, !favorite);
					v.setTag(R.id.VISITED_TAG, !visited);
				}
				else {
					CFPLocalytics.logLocalyticsCompanyFavorited(name);
					values.put("is_favorite", "true");
					mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("ui_action")
						.setAction("Favorite")
						.setLabel(name)
						.setValue(1)
						.build());
					v.setTag(R.id.FAVORITE_TAG, !favorite);
				}

				// Example: id 42 gives the where clause _id = "42".
				String queryStr = "_id = \"" + Long.toString(id) + "\"";
				// Only the provider row is updated here. The cell shows the new star once its
				// cursor is refreshed and the row is bound again.
				v.getContext().getContentResolver().update(Server.Companies.CONTENT_URI, values, queryStr, null);
			}
	};

  @Override
  public Cursor swapCursor(Cursor newCursor) {
		return super.swapCursor(newCursor);
  }

}
