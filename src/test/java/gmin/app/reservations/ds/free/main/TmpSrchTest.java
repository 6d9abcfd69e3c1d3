package gmin.app.reservations.ds.free.main;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gmin.app.reservations.ds.free.R;
import gmin.app.reservations.ds.free.SearchTextAct;
import gmin.app.reservations.ds.free.srch2.SearchRsv_v2;

@RunWith(RobolectricTestRunner.class)
public class TmpSrchTest {
    @Test
    public void run() throws Exception {
        MainAppDriver.startMain();
        SearchTextAct a = Robolectric.buildActivity(SearchTextAct.class, new Intent().putExtra("tx", "Call Bob, then call Ann")).setup().get();
        ((EditText) a.findViewById(R.id.srch_query_et)).setText("call");
        System.out.println("STA " + ((TextView) a.findViewById(R.id.srch_count_tv)).getText());
        SearchRsv_v2 s = Robolectric.buildActivity(SearchRsv_v2.class, new Intent().putExtra("cid", 1L)).setup().get();
        MainAppDriver.idle();
        System.out.println("CID " + MainAppDriver.visibleTexts(s.getWindow().getDecorView()));
    }
}
