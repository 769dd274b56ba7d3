package au.com.dallazo.general.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationAdapterTest {

    @Test
    public void headerComesFirstAndRowsMapToTheirItems() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NavItem signIn = new NavItem(1, R.string.menu_label_signin_register, "sign_in_register", null,
                R.drawable.ic_menu_account);
        NavItem faq = new NavItem(2, R.string.menu_label_faq, "faq", "https://play.streaming.example/faqs",
                android.R.color.transparent);
        List<NavItem> selected = new ArrayList<>();
        NavigationAdapter adapter = new NavigationAdapter(selected::add, "Guest");
        adapter.items = Arrays.asList(signIn, faq);

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getChildCount());
        assertEquals("Guest", ((TextView) list.getChildAt(0).findViewById(R.id.tv_username)).getText().toString());
        View faqRow = list.getChildAt(2);
        assertEquals("FAQ", ((TextView) faqRow.findViewById(R.id.tv_name)).getText().toString());
        // no icon for an external link; the menu item shows its icon on the left
        assertEquals(View.GONE, faqRow.findViewById(R.id.left_nav_icon).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.left_nav_icon).getVisibility());

        faqRow.performClick();
        assertEquals(1, selected.size());
        assertSame(faq, selected.get(0));
    }
}
