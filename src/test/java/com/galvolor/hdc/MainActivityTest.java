package com.galvolor.hdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MainActivityTest {

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(texts(group.getChildAt(i)));
        }
        return texts;
    }

    @Test
    public void startShowsHomeRowsWithTheRecentBook() throws Exception {
        TestApp.settings("\"mBooksRecentlyRead\":[" + TestApp.BOOK + "]");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals("好讀之友", activity.getTitle().toString());
        assertEquals(List.of("書名", "作者", "2010年3月5日版", "  好讀網站", "好讀書庫", "好讀專欄",
                "  我的", "最近閱讀", "最愛收藏", "最近搜尋"), texts(list));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.item_cloud).getVisibility());
    }
}
