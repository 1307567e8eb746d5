package com.welroro.isk.milepost.distance;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/** The dashboards' reports (CHKN, LOC) and where the server's answers land. */
public class TransponderTest extends AppTestBase {

    @Test
    public void mapDashboardsOfTwoInstallsSeeEachOther() throws Exception {
        as("bolek");
        ActivityController<MapActivity> map = start(MapActivity.class);
        await(() -> MapActivity.TR_RATING == 3);
        fix(B_LAT, B_LON);
        restart(map);
        as("anna");
        fix(A_LAT, A_LON);
        MapActivity.seconds = 99;
        restart(map);
        await(() -> only("bolek") != null && only("bolek").getDistance_To().equals("0.9 km"));
        assertEquals(1, MapActivity.TR_RATING);
        assertEquals(1, LocationActivity.TR_RATING);
        assertEquals('0', MapActivity.TR_XTRA);
        assertEquals(0, MapActivity.seconds);
        assertEquals(2, MapActivity.dTransponderMenu.getTag());
        assertEquals("101.0", only("bolek").getNearest_KM());
        Marker bolek = null;
        for (Marker m : map(map.get()).getMarkers()) if ("bolek".equals(m.getTitle())) bolek = m;
        assertEquals(B_LAT, bolek.getPosition().latitude, 1e-4);

        as("bolek");
        fix(B_LAT, B_LON);
        restart(map);
        await(() -> only("anna") != null && only("anna").getDistance_To().equals("0.9 km"));
        assertEquals(3, MapActivity.TR_RATING);
    }

    @Test
    public void locationDashboardReportsItsMilepost() throws Exception {
        as("anna");
        ActivityController<LocationActivity> loc = start(LocationActivity.class);
        fix(A_LAT, A_LON);
        restart(loc);
        await(() -> LocationActivity.TR_RATING == 1 && LocationActivity.mTransponderMenu.getTag().equals(1));
        as("bolek");
        send("CHKN", "3.999");
        await(() -> only("anna") != null);
        assertEquals("LHS", only("anna").getType());
        assertEquals("100.0", only("anna").getNearest_KM());
        assertEquals(3, LocationActivity.TR_RATING);
        assertEquals(2, LocationActivity.mTransponderMenu.getTag());
    }
}
