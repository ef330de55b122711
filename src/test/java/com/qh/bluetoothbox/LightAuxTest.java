/*
 * Checks the light and line-in screens behind ring entries 2 and 3. Light tests touch the colour
 * wheel, its brightness slider and the preset buttons. They then compare the last box command with
 * one built by light() from the colour packed by pack(), and read the wheel's choice back from the
 * "lastcolor" preferences. Line-in tests check the mode switch, the mute toggle, the volume bar
 * and the toasts for a missing cable, both on the tap and when a hotplug report arrives.
 */
package com.qh.bluetoothbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actions.ibluz.manager.BoxReports;
import com.qh.bluetoothbox.fragment.AuxFragment;
import com.qh.bluetoothbox.fragment.LightFragment;
import com.qh.bluetoothbox.fragment.Mainframes;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


public class LightAuxTest extends Harness {

    private static String light(int value, int type) {
        // Formats the light command as the box logs it; in these tests arg2 is 80 for plain light
        // and 81 for auto.
        return "sendCustomCommand 4,131 arg1=" + value + " arg2=" + type;
    }

    private static int pack(int color) {
        // Worked: orange FF8000 has red FF, green 80 and blue 00, and packs to 0xFF0080 because
        // blue takes the middle byte and green the low one.
        return Color.red(color) << 16 | Color.blue(color) << 8 | Color.green(color);
    }

    /** The colour the wheel kept in the "lastcolor" preferences. */
    private int savedColour() {
        SharedPreferences p = activity.getSharedPreferences("lastcolor", 0);
        // Rebuilds the colour from the three stored HSV floats; -1 stands in only when a key is
        // missing.
        return Color.HSVToColor(new float[] {p.getFloat("colorHSV0", -1), p.getFloat("colorHSV1", -1),
                p.getFloat("colorHSV2", -1)});
    }

    private int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theWheelAndThePresetColoursLightTheBox() {
        start();
        connect();
        tapRing(2);
        assertTrue(screen() instanceof LightFragment);

        // A touch below and right of the wheel's centre, drawn 10 px down: hue 225, about half saturated.
        View wheel = view(R.id.color_whele);
        // The wheel's radius is 80% of half the view's width, and its centre sits at (width / 2,
        // radius + 10).
        int radius = (int) (wheel.getWidth() * 0.8 / 2);
        float d = radius / 3f;
        // Worked for a 1000 px wide view: radius 400 and d about 133.3 put the touch at (633.3,
        // 543.3), about 188 px from the centre, near half the radius.
        touch(wheel, wheel.getWidth() / 2 + d, radius + 10 + d);
        SharedPreferences saved = activity.getSharedPreferences("lastcolor", 0);
        assertEquals(225f, saved.getFloat("colorHSV0", 0), 1f);
        int colour = savedColour();
        // Three different channels make the packed order matter: swapping blue and green would
        // change the expected value.
        assertTrue(Color.red(colour) != Color.green(colour) && Color.green(colour) != Color.blue(colour));
        assertEquals(light(pack(colour), 80), lastCommand());

        // The brightness slider below the wheel, at its middle.
        float slider = 2 * radius + 20 * activity.getResources().getDisplayMetrics().density + 20;
        touch(wheel, wheel.getWidth() / 2, slider);
        // The slider's middle gives brightness 0.5, which changes the saved colour and sends the
        // new one.
        assertEquals(0.5f, saved.getFloat("colorHSV2", 0), 0.02f);
        assertNotEquals(colour, savedColour());
        assertEquals(light(pack(savedColour()), 80), lastCommand());

        int[] presets = {R.id.color_1, R.id.color_2, R.id.color_3, R.id.color_4, R.id.color_5,
                R.id.color_6, R.id.color_7};
        // Red, orange FF8000, yellow, green, cyan, blue, purple 8000FF as R << 16 | B << 8 | G.
        int[] sent = {0xFF0000, 0xFF0080, 0xFF00FF, 0x0000FF, 0x00FFFF, 0x00FF00, 0x80FF00};
        for (int i = 0; i < presets.length; i++) {
            click(presets[i]);
            assertEquals(light(sent[i], 80), lastCommand());
        }
    }

    @Test
    public void theSliderDotStartsAtTheStoredBrightness() {
        start();
        // Stored before connecting, so the light screen reads this brightness when it opens.
        activity.getSharedPreferences("lastcolor", 0).edit().putFloat("colorHSV2", 0.25f).commit();
        connect();
        tapRing(2);
        View wheel = view(R.id.color_whele);
        Canvas canvas = new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888));
        wheel.draw(canvas);
        int radius = (int) (wheel.getWidth() * 0.8 / 2);
        // The first circle drawn is the slider's dot; at brightness 0.25 its x is a quarter of the
        // way from centre − radius to centre + radius, i.e. width / 2 − radius / 2.
        assertEquals(wheel.getWidth() / 2 - radius / 2, shadowOf(canvas).getDrawnCircle(0).centerX, 1f);
    }

    @Test
    public void onOffSendsNothingLitThenTheLastColourAndControlAndAutoResendIt() {
        start();
        connect();
        tapRing(2);
        TextView onOff = (TextView) view(R.id.bn_open);
        click(R.id.color_2);
        click(R.id.bn_open);
        // The first press turns the light off by sending 0, and the label changes to light_on.
        assertEquals(light(0, 80), lastCommand());
        assertEquals(activity.getString(R.string.light_on), onOff.getText().toString());
        click(R.id.bn_open);
        // The second press resends the last preset, orange, and the label returns to light_off.
        assertEquals(light(0xFF0080, 80), lastCommand());
        assertEquals(activity.getString(R.string.light_off), onOff.getText().toString());
        click(R.id.bn_contrel);
        assertEquals(light(0xFF0080, 80), lastCommand());
        click(R.id.bn_auto);
        // Control resends the last colour with 80, auto with 81.
        assertEquals(light(0xFF0080, 81), lastCommand());
    }

    @Test
    public void lightIsRefusedWithoutABoxAndOnLightlessMachines() {
        start();
        tapRing(2);
        assertEquals(activity.getString(R.string.no_link_error), ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof Mainframes);
        // Type 103 lies in the 102 to 104 range where the light is greyed, so entry 2 leaves the
        // app on home.
        box().machineType = 103;
        connect();
        tapRing(2);
        assertTrue(screen() instanceof Mainframes);
    }

    @Test
    public void lineInOpensTheAuxScreenWhichMutesAndSetsTheVolume() {
        start();
        connect();
        tapRing(3);
        assertTrue(boxLog().contains("setMode 3"));
        assertTrue(screen() instanceof AuxFragment);

        click(R.id.aux_play);
        // aux_play toggles mute, with the play icon shown while muted and the pause icon
        // otherwise.
        assertEquals("aux mute true", lastCommand());
        assertEquals(R.drawable.play, icon(R.id.aux_play));
        click(R.id.aux_play);
        assertEquals("aux mute false", lastCommand());
        assertEquals(R.drawable.pasue, icon(R.id.aux_play));

        SeekBar volume = (SeekBar) view(R.id.play_SeekBar_volm);
        assertEquals(8, volume.getProgress());
        // A touch at the bar's right end sends its maximum, 14.
        touch(volume, volume.getWidth() - 1, volume.getHeight() / 2f);
        assertEquals("setVolume 14", lastCommand());

        box().linein = false;
        // A hotplug report with line-in gone makes the aux screen toast no_please_line.
        BoxReports.hotplug(MainActivity.mBluzManager);
        idle();
        assertEquals(activity.getString(R.string.no_please_line), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutLineInTheTapAsksForTheCable() {
        start();
        box().linein = false;
        connect();
        tapRing(3);
        assertEquals(activity.getString(R.string.please_line), ShadowToast.getTextOfLatestToast());
        // Without a cable the tap only toasts and never switches the box's mode.
        assertFalse(boxLog().contains("setMode 3"));
        assertTrue(screen() instanceof Mainframes);
    }
}
