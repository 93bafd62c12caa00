/*
 * Runs scripted quests from three byte tables loaded as resources. quests holds four flag bytes
 * per quest, while conditions and results hold four-byte rows keyed by quest number. startQuest
 * finds the first quest whose condition row matches the trigger and whose flags and stat minimums
 * allow it, then collects that quest's result rows. Each advanceResults call applies the next row,
 * and the call after the last one closes the event and updates the quest's flags. applyResult
 * changes shared GameCanvas state and edits BoardView.itemLayer; triggerAutoResults replays map
 * edits for quests with flag 2 set.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class QuestManager implements GameConstants
{
	public QuestManager(GameCanvas game)
	{
		cursor = 0;
		paidFlag = false;
		pendingReturn = false;
		this.game = game;
	}
	
	public void loadData()
	{
		quests = null;
		conditions = null;
		results = null;
		quests = readDataFile("byte_quests");
		conditions = readDataFile("byte_qConditions");
		// Condition rows are quest number, trigger type, id and value; an incomplete trailing row
		// is ignored.
		conditionCount = conditions.length / 4;
		
		results = readDataFile("byte_qResults");
		// Result rows are quest number, result type, target and value, in the order applyResult
		// takes them.
		resultCount = results.length / 4;
	}
	
	// the first two bytes of the file hold the data length
	private byte[] readDataFile(String name)
	{
		byte[] headers = new byte[4];
		readChunk("/data/" + name + ".dat", headers, 0, 2);
		// The length is high byte * 128 + low byte, so header bytes 3 and 20 give 404 data bytes.
		byte[] data = new byte[headers[0] * 128 + headers[1]];
		// The data starts right after the two header bytes.
		readChunk("/data/" + name + ".dat", data, 2, data.length);
		return data;
	}
	
	/**
	 * Opens the resource again on each call, skips to the offset and reads the whole length.
	 */
	private void readChunk(String path, byte[] data, int offset, int length)
	{
		try
		{
			DataInputStream input = new DataInputStream(getClass().getResourceAsStream(path));
			input.skipBytes(offset);
			input.readFully(data, 0, length);
			input.close();
		}
		catch (IOException e)
		{
			Object o = null;
			System.out.println("Error");
		}
	}
	
	public boolean startQuest(int questId, int effect, int startNpc)
	{
		int index = findQuest(questId, effect, startNpc);
		// findQuest returns a quest number, and 0 means no match.
		if (index > 0)
		{
			// Trigger type 4 without pendingAction reports a match but starts nothing, so the
			// event state, cursor and result list stay as they were.
			if (startNpc == 4 && !GameCanvas.pendingAction)
			{
				return true;
			}
			GameCanvas.inEvent = true;
			activeQuestId = index;
			int num = 0;
			// Counts first so matchingIndices can be sized exactly, then fills it with the result
			// row numbers in file order.
			for (int i = 0; i < resultCount; i++)
			{
				if (results[i * 4] == activeQuestId)
				{
					num++;
				}
			}
			matchingIndices = new int[num];
			int k = 0;
			for (int i = 0; i < resultCount; i++)
			{
				if (results[i * 4] == activeQuestId)
				{
					matchingIndices[k] = i;
					k++;
				}
			}
			cursor = 0;
			return true;
		}
		return false;
	}
	
	private int findQuest(int questId, int effect, int startNpc)
	{
		for (int i = 0; i < conditionCount; i++)
		{
			// A row matches when its type, id and value equal the trigger, the quest's flag 1 is
			// set, and flag 2 is clear unless flag 3 is also set. The first match in file order
			// wins.
			if (conditions[i * 4 + 1] == startNpc && conditions[i * 4 + 2] == questId && conditions[i * 4 + 3] == effect && isFlagSet(conditions[i * 4], 1) && (!isFlagSet(conditions[i * 4], 2) | isFlagSet(conditions[i * 4], 3)) && canStart(conditions[i * 4]))
			{
				return conditions[i * 4];
			}
		}
		return 0;
	}
	
	private boolean canStart(int quest)
	{
		for (int i = 0; i < conditionCount; i++)
		{
			// Type-0 condition rows are stat minimums. Each one needs playerState.itemCounts[index] to be
			// at least the value.
			if (conditions[i * 4] == quest && conditions[i * 4 + 1] == 0 && GameCanvas.playerState.itemCounts[conditions[i * 4 + 2]] < conditions[i * 4 + 3])
			{
				return false;
			}
		}
		// A quest with no type-0 rows can always start.
		return true;
	}
	
	/**
	 * True when any condition row of the quest has the given id. applyResult passes the 1-based
	 * stage number.
	 */
	private boolean hasResultFor(int quest, int currentActiveQuestId)
	{
		for (int i = 0; i < conditionCount; i++)
		{
			if (conditions[4 * i] == quest && conditions[4 * i + 2] == currentActiveQuestId)
			{
				return true;
			}
		}
		return false;
	}
	
	private boolean isFlagSet(int quest, int offset)
	{
		// Quest numbers are 1-based: flag 2 of quest 3 is quests[10], and quest 0 has no flags.
		return quest != 0 && quests[(quest - 1) * 4 + offset] != 0;
	}
	
	public void advanceResults(int questId)
	{
		// Needs an earlier startQuest to fill matchingIndices. Each call applies one result, and
		// the call after the last one ends the event.
		if (cursor == matchingIndices.length)
		{
			GameCanvas.inEvent = false;
			GameCanvas.gameStarted = false;
			GameCanvas.inputCooldown = true;
			// Unless flag 3 is set, clearing flag 1 stops findQuest from matching this quest
			// again, and setting flag 2 marks it for triggerAutoResults.
			if (!isFlagSet(questId, 3))
			{
				quests[(questId - 1) * 4 + 1] = 0;
				quests[(questId - 1) * 4 + 2] = 1;
			}
			return;
		}
		int index = matchingIndices[cursor];
		applyResult(questId, results[index * 4 + 1], results[index * 4 + 2], results[index * 4 + 3], false);
		cursor++;
	}
	
	public void triggerAutoResults()
	{
		for (int i = 0; i < resultCount; i++)
		{
			// Only map edits (types 1 and 4) are replayed, and with isAuto set they skip the
			// 30-frame wait.
			if (isFlagSet(results[i * 4], 2) && (results[i * 4 + 1] == 1 || results[i * 4 + 1] == 4))
			{
				applyResult(results[i * 4], results[i * 4 + 1], results[i * 4 + 2], results[i * 4 + 3], true);
			}
		}
	}
	
	private void applyResult(int quest, int type, byte target, byte result, boolean isAuto)
	{
		// Types with no case do nothing, and target and result mean different things for each
		// type.
		switch (type)
		{
			case 1:
			{
				// target is a 1-based stage, and the edit applies only on that stage. result is a
				// 1-based stageMarks record of three bytes whose second and third bytes give the
				// layer cell.
				if (GameCanvas.stage != target - 1)
					break;
				BoardView.itemLayer[GameCanvas.stageMarks[(result - 1) * 3 + 1]][GameCanvas.stageMarks[(result - 1) * 3 + 2]] = 0;
				// needsRedraw makes the next BoardView.drawFrame rebuild both buffers with the
				// changed cell.
				BoardView.needsRedraw = true;
				if (!isAuto)
					game.waitFrame(30L, true);
				break;
			}
			case 2:
			{
				game.dir = target;
				break;
			}
			case 3:
			{
				GameCanvas.playerState.addCount(target, result);
				break;
			}
			case 4:
			{
				if (hasResultFor(quest, GameCanvas.stage + 1))
				{
					// Uses the same record layout as type 1, but here target names the mark and
					// result is the item value written.
					BoardView.itemLayer[GameCanvas.stageMarks[(target - 1) * 3 + 1]][GameCanvas.stageMarks[(target - 1) * 3 + 2]] = result;
					BoardView.needsRedraw = true;
					if (!isAuto)
						game.waitFrame(30L, true);
					break;
				}
				break;
			}
			case 5:
			{
				// A return owed after a failed quest-31 payment overrides the walk and sends the
				// player to stage 1 at spawn point 6.
				if (quest == 31 && pendingReturn)
				{
					GameCanvas.spawnPoint = 6;
					GameCanvas.stage = 1;
					GameCanvas.stageChange = true;
					pendingReturn = false;
					game.setState((byte)5);
					return;
				}
				game.walkTo(target, result);
				if (!GameCanvas.gameStarted)
				{
					GameCanvas.gameStarted = true;
					break;
				}
				break;
			}
			case 6:
			{
				if (target != 0)
				{
					game.setState((byte)4);
					break;
				}
				game.setState((byte)6);
				break;
			}
			case 7:
			{
				// For quests 31 and 34 this flag write needs a paid fee. target names the quest
				// whose flag 1 is set to result, and 0 names none.
				if ((quest != 31 && quest != 34) || paidFlag)
					if(target != 0)
						quests[(target - 1) * 4 + 1] = result;
				break;
			}
			case 8:
			{
				if (quest == 31)
				{
					// Quest 31 costs 200 money. If the player cannot pay, pendingReturn is
					// set so that the next case-5 result sends the player back to stage 1.
					if (GameCanvas.money < 200)
					{
						GameCanvas.inEvent = false;
						paidFlag = false;
						pendingReturn = true;
						break;
					}
					paidFlag = true;
					GameCanvas.money -= 200;
				}
				else if (quest == 34)
				{
					// Quest 34's fee is one of item 27; without it the event ends with no
					// dialogue.
					if (GameCanvas.playerState.itemCounts[27] == 0)
					{
						GameCanvas.inEvent = false;
						paidFlag = false;
						break;
					}
					paidFlag = true;
					GameCanvas.playerState.itemCounts[27]--;
				}
				// Reached only when the fee was paid or the quest has no fee.
				game.startDialogue(target);
				break;
			}
			case 9:
			{
				game.showWin();
				break;
			}
			case 10:
			{
				TitleScreen.extraSlotUnlocked = true;
				break;
			}
			case 11:
			{
				game.loadEffects();
				break;
			}
			case 12:
			{
				if (quest == 27)
				{
					// Starts a fight with the single enemy target. Quest 27 passes true and opens
					// on menu entry 3.
					GameCanvas.battleView.start(new byte[]
					{
						target
					}, true, result);
					GameCanvas.battleView.menuIndex = 3;
					break;
				}
				GameCanvas.battleView.start(new byte[]
				{
					target
				}, false, result);
				break;
			}
			case 13:
			{
				GameCanvas.playerState.skills[target] = 1;
				// Shows a fixed prefix followed by the skill's name from GameData.skillNames.
				game.showMessage(new StringBuffer().append("\u5b66\u4f1a ").append(GameData.skillNames[target]).toString());
				break;
			}
			case 14:
			{
				// Quest 34's stage change waits on a paid fee. target is the 1-based stage and
				// result the spawn point.
				if (quest == 34 && !paidFlag)
					break;
				GameCanvas.spawnPoint = result;
				GameCanvas.stage = target - 1;
				GameCanvas.stageChange = true;
				pendingReturn = false;
				game.setState((byte) 5);
				break;
			}
			case 15:
			{
				GameCanvas.battleView.stats[0] = target;
				GameCanvas.battleView.stats[1] = result;
				game.waitFrame(30L, true);
				break;
			}
			case 16:
			{
				game.waitFrame(30L, true);
				break;
			}
			case 17:
			{
				if ((quest == 31 || quest == 34) && !paidFlag)
					break;
				ItemMenu.hintIndex = target;
				GameCanvas.missionBlink = true;
				break;
			}
		}
	}
	
	private int conditionCount;
	private int resultCount;
	/**
	 * Set by type-8 payment results and read by types 7, 14 and 17, so it carries from one result
	 * row to the next.
	 */
	private boolean paidFlag = false;
	/**
	 * Set when quest 31 cannot be paid; types 5 and 14 clear it.
	 */
	boolean pendingReturn = false;

	public static byte[] quests;
	private byte[] conditions;
	public static byte[] results;
	private GameCanvas game;
	private int[] matchingIndices;
	/**
	 * Position in matchingIndices of the next result to apply.
	 */
	private int cursor = 0;
	public static int activeQuestId = 0;
}
