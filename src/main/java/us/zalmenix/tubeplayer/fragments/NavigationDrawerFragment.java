package us.zalmenix.tubeplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import us.zalmenix.tubeplayer.R;
import us.zalmenix.tubeplayer.adapter.DrawerAdapter;
import us.zalmenix.tubeplayer.artwork2.ArtworkManager;
import us.zalmenix.tubeplayer.utils.DrawerHelper;
import us.zalmenix.tubeplayer.utils.ThemeUtils;
import us.music.utils.ThemeManager;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment implements
		DrawerLayout.DrawerListener {

	public interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks callbacks;
	private DrawerLayout drawerLayout;
	private ListView drawerList;

	private int selectedPosition = 0;

	public DrawerAdapter adapter;
	private ImageView albumArtView;
	private CircleImageView artistArtView;
	private TextView trackNameView;
	private TextView artistNameView;
	private Activity activity;

	public NavigationDrawerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the row that was checked before recreation; a fresh start keeps 0.
		if (savedInstanceState != null) {
			selectedPosition = savedInstanceState
					.getInt(STATE_SELECTED_POSITION);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only runs when onCreateView did not already bind the activity, so the drawer helper is
		// applied once.
		if (activity == null) {
			initDrawer();
		}

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (ThemeManager.getInstance().dark) {
			drawerList = (ListView) inflater.inflate(
					R.layout.fragment_navigation_drawer_dark, container, false);
		} else {
			drawerList = (ListView) inflater.inflate(
					R.layout.fragment_navigation_drawer_light, container, false);
		}

		// The ListView must be inflated before this, since initDrawer hands it to the drawer
		// helper.
		if (getActivity() != null) {
			initDrawer();
		}

		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Positions count the header view as row 0, so callbacks receive header-inclusive
				// indices.
				selectedPosition = position;

				if (drawerList != null) {
					drawerList.setItemChecked(position, true);
				}

				closeDrawer();

				// Null after onDetach; a click arriving then is not forwarded.
				if (callbacks != null) {
					callbacks.onDrawerItemSelected(position);
				}

				if (adapter != null) {
					adapter.setHighlight(position);
				}
			}
		});

		int color = ThemeUtils.getPrimaryColor();
		adapter = new DrawerAdapter(getActivity(), new String[]{},
				new int[]{}, color);

		View header = inflater.inflate(R.layout.navigation_view_header,
				drawerList, false);

		albumArtView = (ImageView) header.findViewById(R.id.albumart);
		artistArtView = (CircleImageView) header.findViewById(R.id.artist_art);
		trackNameView = (TextView) header.findViewById(R.id.txt_track_name);
		artistNameView = (TextView) header.findViewById(R.id.txt_artist_name);

		// The header goes in before setAdapter, since older ListView versions reject headers added
		// after an adapter.
		drawerList.addHeaderView(header);
		drawerList.setAdapter(adapter);

		// Needs the four header views looked up above, or it throws.
		clearHeader();
		drawerList.setItemChecked(selectedPosition, true);
		return drawerList;
	}

	private void initDrawer() {
		activity = getActivity();
		DrawerHelper.applyTo(getActivity(), drawerList);
	}

	public final boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 */
	public final void setUp(DrawerLayout drawerLayout, int[] icons, String[] titles) {
		this.drawerLayout = drawerLayout;

		// Requires onCreateView to have run first, because the adapter is only created there.
		adapter.setItems(titles, icons);
		adapter.setHighlight(2);
		adapter.notifyDataSetChanged();

		ActionBar actionBar;
		if (getActivity() == null) {
			actionBar = null;
		} else {
			actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		}
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// listen for the drawer's open and close events
		this.drawerLayout.addDrawerListener(this);
	}

	/**
	 * Resets the header to a placeholder: a primary-color fill, empty texts and the default
	 * artwork.
	 */
	public final void clearHeader() {
		albumArtView.setImageDrawable(new ColorDrawable(ThemeManager
				.getInstance().getPrimaryColor()));

		trackNameView.setText("");
		artistNameView.setText("");
		artistArtView.setImageResource(R.drawable.default_artwork);
	}

	public final void updateHeader(Bitmap bitmap, String album, String track,
			String artist, boolean bitmapIsArtist) {
		// The given bitmap fills whichever view the flag names, and the other view is loaded
		// through ArtworkManager. A null bitmap leaves that view as it was.
		if (bitmapIsArtist) {
			if (bitmap != null) {
				artistArtView.setImageBitmap(bitmap);
			}
			ArtworkManager.getInstance(activity).loadArtworkWithCallback(
					albumArtView, album, artist);
		} else {
			if (bitmap != null) {
				albumArtView.setImageBitmap(bitmap);
			}
			ArtworkManager.getInstance(activity).loadArtworkWithCallback(
					artistArtView, album, artist);
		}

		trackNameView.setText(track);
		artistNameView.setText(artist);
	}

	/**
	 * Album art goes back to the color placeholder; only the artist image is loaded.
	 */
	public final void setNowPlaying(String album, String track,
			String artist) {
		albumArtView.setImageDrawable(new ColorDrawable(ThemeManager
				.getInstance().getPrimaryColor()));

		artistNameView.setText(artist);
		trackNameView.setText(track);

		ArtworkManager.getInstance(activity).loadArtworkWithCallback(
				artistArtView, album, artist);
	}

	/**
	 * Only a color placeholder is repainted (e.g. after a theme change); loaded artwork is left
	 * alone.
	 */
	public final void refreshAlbumArt() {
		if (albumArtView.getDrawable() instanceof ColorDrawable) {
			albumArtView.setImageDrawable(new ColorDrawable(ThemeManager
					.getInstance().getPrimaryColor()));
		}
	}

	/**
	 * The host context must implement NavigationDrawerCallbacks; otherwise attaching fails with a
	 * clearer message.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			callbacks = (NavigationDrawerCallbacks) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			drawerLayout.openDrawer(GravityCompat.START);
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	}

	@Override
	public void onDrawerOpened(View v) {
		// Drawer events can arrive after detach, when getActivity() would return null.
		if (isAdded()) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onDrawerClosed(View v) {
		if (isAdded()) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onDrawerStateChanged(int drawerState) {

	}

	public final void closeDrawer() {
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
}
