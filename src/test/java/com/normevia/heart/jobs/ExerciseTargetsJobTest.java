package com.normevia.heart.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;
import android.widget.CheckBox;

import com.normevia.heart.R;
import com.normevia.heart.activity.common.AddActivity;
import com.normevia.heart.activity.common.TargetSetting;
import com.normevia.heart.dao.SportGroupDao;
import com.normevia.heart.model.TbV3SportGroupModel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Exercise targets per weekday (TargetSetting, AddActivity, SportTypeActivity, SportTypeNumAct) → frames 0x1B. */
public class ExerciseTargetsJobTest extends JobsBase {

	List<TbV3SportGroupModel> groups() {
		return SportGroupDao.getInstance().findAllByUser("7", ADDRESS);
	}

	/** The payloads of the 0x1B frames received after the first `from`, as "day: target-lo target-hi type ..." */
	Set<String> weekdayFrames(int from, int count) {
		awaitFrame(0x1B, from + count);
		List<byte[]> frames = band.getReceivedFrames(0x1B);
		assertEquals(from + count, frames.size());
		Set<String> days = new HashSet<String>();
		for (byte[] frame : frames.subList(from, frames.size())) {
			StringBuilder text = new StringBuilder().append(frame[4]).append(":");
			for (int i = 5; i < frame.length; i++) {
				text.append(' ').append(u(frame[i]));
			}
			days.add(text.toString());
		}
		return days;
	}

	static Set<String> set(String... items) {
		return new HashSet<String>(java.util.Arrays.asList(items));
	}

	@Test
	public void targetIsAddedEditedAndDeletedAndItsWeekdaysReachTheBand() {
		launchToDeviceTab("I6HR");
		run.click(R.id.target_setting);
		TargetSetting targets = (TargetSetting) run.follow();
		// connecting made the walking target of the user's 8000 steps, every day
		assertEquals(1, groups().size());
		int sent = band.getReceivedFrames(0x1B).size();

		// add: badminton, 30 minutes, Monday and Wednesday, reminder at 18:30
		run.click(R.id.tvRight);
		AddActivity add = (AddActivity) run.follow();
		run.click(R.id.layoutSportType);
		run.follow();
		assertEquals("Badminton", run.texts().get(5)); // the I6HR list leaves out sit-ups, push-ups, pull-ups
		tapRow(R.id.listView, 4);
		run.returnTo(add);
		run.click(R.id.layoutSportTime);
		run.follow();
		tapRow(R.id.listView, 2); // 30 min
		run.returnTo(add);
		run.click(R.id.layoutMonday);
		run.click(R.id.layoutWednesday);
		tick(R.id.ivSportRemindRight);
		run.click(R.id.layoutRemind);
		pickTime("pickerDialog", 18, 30);
		assertTrue(run.texts().toString(), run.texts().containsAll(java.util.Arrays.asList("30", "310 kcal", "06:30 PM")));
		run.click(R.id.btnSure);
		assertTrue(add.isFinishing());
		run.backTo(targets);
		assertTrue(run.texts().contains("Badminton"));

		TbV3SportGroupModel badminton = groups().get(1);
		assertEquals(128, badminton.getSportType());
		assertEquals(30, badminton.getDuration());
		assertEquals(0x50, badminton.getWeekRepeat()); // bit 6 Monday, bit 4 Wednesday
		assertEquals(1, badminton.getClockSwitch());
		assertEquals(18 * 60 + 30, badminton.getClockTime());
		assertEquals(155, (int) badminton.getMonGoalCal()); // (int) (5.1667 kcal a minute × 30)
		assertEquals(310, badminton.getGoalCalorie());
		// each chosen weekday goes to the band with all its targets: walking 8000 steps, badminton 155 kcal
		assertEquals(set("6: 64 31 1 155 0 128", "4: 64 31 1 155 0 128"), weekdayFrames(sent, 2));

		// edit: 60 minutes instead, Wednesday taken off (it goes to the band with its walking target only)
		tapRow(R.id.listView, 2);
		add = (AddActivity) run.follow();
		assertFalse(add.findViewById(R.id.layoutSportType).isEnabled()); // the type stays
		run.click(R.id.layoutSportTime);
		run.follow();
		tapRow(R.id.listView, 5); // 60 min
		run.returnTo(add);
		run.click(R.id.layoutWednesday);
		run.click(R.id.btnSure);
		run.backTo(targets);
		assertEquals(2, groups().size());
		assertEquals(60, groups().get(1).getDuration());
		assertEquals(310, (int) groups().get(1).getMonGoalCal());
		assertEquals(0x40, groups().get(1).getWeekRepeat());
		assertEquals(set("6: 64 31 1 54 1 128", "4: 64 31 1"), weekdayFrames(sent + 2, 2));

		// delete: swipe the row open and tap its delete panel
		row((AdapterView<?>) run.current.findViewById(R.id.listView), 2).findViewById(R.id.item_right).performClick();
		run.idle(100);
		assertEquals(1, groups().size());
		assertFalse(run.texts().contains("Badminton"));
		assertEquals(set("6: 64 31 1"), weekdayFrames(sent + 4, 1));
	}

	@Test
	public void addingRefusesAMissingChoiceASecondTargetOfATypeAndASixthTargetOnADay() {
		launchToDeviceTab("I6HR");
		// four more targets on Mondays: with the walking target, Monday holds five
		for (int type : new int[]{4, 128, 129, 130}) {
			TbV3SportGroupModel group = new TbV3SportGroupModel();
			group.setUid("7");
			group.setBluetoothDeviceId(ADDRESS);
			group.setSportType(type);
			group.setWeekRepeat(0x40);
			SportGroupDao.getInstance().save(group);
		}
		run.click(R.id.target_setting);
		run.follow();
		run.click(R.id.tvRight);
		AddActivity add = (AddActivity) run.follow();

		run.click(R.id.layoutSportTime);
		assertEquals("Please choose a sport type", ShadowToast.getTextOfLatestToast());
		run.click(R.id.btnSure);
		assertEquals("Please choose a sport type", ShadowToast.getTextOfLatestToast());
		run.click(R.id.layoutSportType);
		run.follow();
		tapRow(R.id.listView, 0); // walking, which already has its target
		run.returnTo(add);
		run.click(R.id.btnSure);
		assertEquals("Please choose a target value", ShadowToast.getTextOfLatestToast());
		run.click(R.id.layoutSportTime);
		run.follow();
		tapRow(R.id.listView, 8); // 10000 steps
		run.returnTo(add);
		run.click(R.id.btnSure);
		assertEquals("Please choose the days to repeat on", ShadowToast.getTextOfLatestToast());

		run.click(R.id.layoutMonday);
		assertEquals("At most 5 targets a day", ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBox) add.findViewById(R.id.btnMonday)).isChecked());
		run.click(R.id.layoutTuesday);
		assertTrue(((CheckBox) add.findViewById(R.id.btnTuesday)).isChecked());

		int sent = band.getReceivedFrames(0x1B).size();
		run.click(R.id.btnSure);
		assertEquals("A target for this sport already exists", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		assertEquals(5, groups().size());
		run.idle(1000);
		assertEquals(sent, band.getReceivedFrames(0x1B).size());
	}
}
