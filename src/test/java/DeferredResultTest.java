import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The deferred win and loss: MissionState.queueAction keeps only the first request, onTick (once
 * a game step) moves it one step toward zero and settles the mission on reaching zero, and only a
 * mission still in play (state 5) is settled. The requests are made while the pause menu holds
 * the game, so no game step runs in between.
 */
public class DeferredResultTest extends MissionPlay {
	@Test
	public void onlyTheFirstRequestCountsDownAndOnlyAPlayingMissionSettles() {
		startFreeRoam();
		route(4, 14, 72);
		accept(0);
		InputEvent map = Game.currentMap();
		pause();
		// Only -2 is kept: the loss settles on the second tick, and 3 is dropped.
		MissionState.queueAction(-2);
		MissionState.queueAction(3);
		MissionState.onTick(map);
		assertEquals(5, missionState(1));
		MissionState.onTick(map);
		assertEquals(7, missionState(1));
		// A loss leads to the retry prompt.
		assertEquals('F', Game.screen);
		// A win requested after the loss counts down but settles nothing.
		MissionState.queueAction(1);
		MissionState.onTick(map);
		assertEquals(7, missionState(1));
		// Nothing settled, so the game stays in play mode.
		assertEquals('p', Game.mode);
		// Retry from the result panel, then the same the other way round.
		press(FIRE);
		closeDialogs();
		assertEquals(5, missionState(1));
		pause();
		// 2 counts down to a win in two ticks; -1 is dropped.
		MissionState.queueAction(2);
		MissionState.queueAction(-1);
		MissionState.onTick(map);
		assertEquals(5, missionState(1));
		MissionState.onTick(map);
		assertEquals(6, missionState(1));
		// A win leaves play for the complete screen.
		assertEquals('b', Game.mode);
	}
}
