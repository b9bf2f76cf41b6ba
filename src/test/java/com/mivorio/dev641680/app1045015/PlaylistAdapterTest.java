package com.mivorio.dev641680.app1045015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private final List<Integer> clicked = new ArrayList<>();
    private final List<Integer> menus = new ArrayList<>();
    private ContextMenu lastMenu;
    private Playlist playlist;
    private PlaylistAdapter adapter;
    private RecyclerView list;

    @Before
    public void showList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        playlist = new Playlist.PlaylistBuilder(activity)
                .addTracks(new String[]{"http://localhost:8000/", "a.wav", "http://localhost:8000/b.mp3"},
                        new String[]{"Live", "Asset", "Remote"},
                        new String[]{"", "", ""},
                        new String[]{"STREAM", "ASSET", "REMOTE"})
                .build();
        playlist.setCurrentIndex(1);
        adapter = new PlaylistAdapter(activity,
                new PlaylistAdapter.TrackClickListener() {
                    @Override public void onTrackClicked(int position) { clicked.add(position); }
                },
                new PlaylistAdapter.ContextMenuListener() {
                    @Override public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                        menus.add(position);
                        lastMenu = menu;
                        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                    }
                },
                playlist, R.layout.audio_list_row_radio264395);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView row(int position) {
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void rowsShowTitlesAndMarkTheCurrentItem() {
        assertEquals("Remote", row(2).getText().toString());
        assertFalse(row(0).isActivated());
        assertTrue(row(1).isActivated());

        playlist.setCurrentIndex(2);
        adapter.setPlaylist(playlist);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(row(1).isActivated());
        assertTrue(row(2).isActivated());
    }

    @Test
    public void tapReachesTheClickListener() {
        row(2).performClick();

        assertEquals(List.of(2), clicked);
        assertTrue(menus.isEmpty());
    }

    @Test
    public void longPressOpensTheRowsMenuFilledOnlyByTheListener() {
        assertTrue(row(0).performLongClick());

        assertEquals(List.of(0), menus);
        assertEquals(1, lastMenu.size());
        assertEquals(0, lastMenu.getItem(0).getItemId());
        assertTrue(clicked.isEmpty());
    }
}
