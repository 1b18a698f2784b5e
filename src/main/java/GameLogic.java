/*
 * Runs one game as a state machine. update is called each frame with elapsed milliseconds and
 * hands off to a handler chosen by state, and render draws by the same state numbers. Play goes 0
 * (category menu), 1, then 2 (playing). A correct answer passes through 4, 6 and 8, a wrong one
 * through 5, 7 and 9, and both return to 2 until victory (10) or defeat (11). Both of those lead
 * to 12 (score offer), then optionally 13 (name entry and send), then 14 (replay prompt, back to
 * 0). The handlers use subState and timer as step counter and delay clock.
 */
import javax.microedition.lcdui.Graphics;

final class GameLogic {
 CategoryPanel view;
 GameField field;
 Highlight effects;
 WordGame wordGame;
 /**
  * Wrong answers for the current word, 0 to 6. It sets which panel layers are drawn, how much
  * faster the field runs and how long the victory countdown takes.
  */
 int misses = 0;
 int score = 0;
 BitmapFont message = null;
 /**
  * Five stored scores, highest first, where 0 marks an empty slot; findEmptySlot takes the first 0
  * as the end of the list.
  */
 static int[] highScores = {
	0, 0, 0, 0, 0
 };
 /**
  * subState counts steps within a state and timer counts milliseconds since the last setState;
  * both are reset on every setState.
  */
 int state, subState, timer, 
     selectedIndex = 0;
 static String[] menuItems;
 /**
  * Milliseconds since the round started or since the last correct answer; it sets the speed bonus
  * in updatePlaying.
  */
 int idleTime = 0;

 /**
  * States 1 to 10 all show the play screen. State 3 falls to default, which only logs the state.
  */
 public final void render(Graphics g) {
   switch (state) {
   case 0:
     if (subState == 1) {
       MainCanvas.instance.drawMainMenu(g);
       MainCanvas.drawTitle(g); return;
     }
     return;

   case 1:
   case 2:
   case 4:
   case 5:
   case 6:
   case 7:
   case 8:
   case 9:
   case 10:
     renderGame(g); return;

   case 11:
     renderGame(g);
     // The text box appears only from subState 2, after updateDefeat has set its text. It is a
     // white band seven line heights tall, centered at y=160 on the 240x320 screen; a line height
     // of 10 gives y 125 to 195.
     if (subState >= 2) {
       int height = 7 * BitmapFont.lineHeightOf(0);
       g.setColor(0xffffff);
       g.fillRect(0, 160 - height / 2, 240, height);
       g.setColor(0);
       g.drawRect(0, 160 - height / 2, 240, height);
       MainCanvas.drawTextLines(g, 120, 2 * BitmapFont.lineHeightOf(0),
         320 - 2 * BitmapFont.lineHeightOf(0), Graphics.HCENTER); 
     } return;

   case 12:
     // The score message and offer text are drawn only while the offer waits for an answer;
     // subState 2 draws the score list as a menu instead.
     if (subState == 1) {
       message.drawText(g, 120, BitmapFont.lineHeightOf(0),
         Graphics.HCENTER | Graphics.VCENTER);
       MainCanvas.drawTextLines(g, 120,
         2 * BitmapFont.lineHeightOf(0), 320 -
         2 * BitmapFont.lineHeightOf(0), Graphics.HCENTER);
     }
     if (subState == 2) {
       MainCanvas.instance.drawMainMenu(g);
       MainCanvas.drawTitle(g);
     } return;

   case 13:
     if (subState == 0) {
       MainCanvas.instance.drawNameEntry(g);
       return;
     } else {
       MainCanvas.drawTextLines(g, 120,
         2 * BitmapFont.lineHeightOf(0), 320 -
         2 * BitmapFont.lineHeightOf(0), Graphics.HCENTER); return;
     }

   case 14:
     MainCanvas.drawTextLines(g, 120,
       2 * BitmapFont.lineHeightOf(0), 320 -
       2 * BitmapFont.lineHeightOf(0), Graphics.HCENTER);
     return;

   default:
     System.out.println(new StringBuffer().append(
       "state=").append(state).toString());
     return;
   }
 }

 private void renderGame(Graphics g) {
   // Each wrong answer adds a layer. From 6 misses, field state 666
   // (set in updateFinish) hides the hint and popup.
   if (misses >= 1 && (misses < 6 || field.state != 666))
     view.paintHint(g);
   if (misses >= 2) view.paintBase(g);
   if (misses >= 3) view.paintKnob(g);
   if (misses >= 4) view.paintPointer(g);
   field.drawAvatar(g);
   if (misses >= 5 && misses < 6) {
     // The center part is drawn only at 5 misses, with pointerX pinned to 0.
     if (misses == 5)
       view.pointerX = 0;
     view.paintCenter(g);
   }
   if (misses < 6 || field.state != 666)
     field.drawPopup(g);
   // The word and effects are drawn over the scene, and the clip is then reset to the full screen.
   wordGame.paint(g);
   wordGame.paintWordAt(g, 120, 320 - MainCanvas.getButtonHeight());
   effects.paint(g);
   g.setClip(0, 0, 240, 320);
 }

 /**
  * Returns the index of the first 0, which is the number of stored scores, or 5 when every slot is
  * filled; showHighScores uses it as the list size.
  */
 private static int findEmptySlot() {
   for (int i = 0; i < highScores.length; i++)
     if (highScores[i] == 0)
       return i;

   return highScores.length;
 }

 /**
  * Inserts before the first smaller entry and shifts the rest down, dropping the last one. A score
  * not above any entry, such as 0 into a full table, is not stored. Example: {500,300,0,0,0} with
  * 400 gives {500,400,300,0,0}.
  */
 private static void insertScore(int score) {
   for (int i = 0; i < highScores.length; i++)
     if (score > highScores[i]) {
       for (int j = highScores.length - 1;
            j > i; j--)
         highScores[j] = highScores[j - 1];

       highScores[i] = score; break;
     }

 }

 /**
  * Shifts later entries up over index and zeroes the last slot; an index out of range does
  * nothing.
  */
 private static void removeScore(int index) {
   if (index < 0 || index >= highScores.length)
     return;
   for (int i = index; i < highScores.length - 1; i++)
     highScores[i] = highScores[i + 1];

   highScores[highScores.length - 1] = 0;
 }

 private void showHighScores() {
   // Builds labels such as "1. 500" for the filled slots only, so menu index i maps to
   // highScores[i].
   String scorelist[] = new String[findEmptySlot()];
   for (int i = 0; i < scorelist.length; i++)
     scorelist[i] = new String(new StringBuffer().
       append("").append(i + 1).append(". ").
       append(highScores[i]).toString());

   MainCanvas.setMenu(scorelist, selectedIndex);
   MainCanvas.bannerFont = new BitmapFont("\u0412\u042b\u0411\u041e\u0420", 0);
 }

 /**
  * The field, panel and effects animations advance every frame, before the state handler runs.
  */
 public final void update(int dt, MainCanvas display, int keys) {
   // The cap keeps the timer from overflowing during long waits; the handlers only compare it with
   // delays of a few hundred milliseconds.
   if (timer < 100000) timer += dt;
   // The field speeds up with misses: dt=50 at 3 misses gives 50+150/5=80.
   field.update(dt + dt * misses / 5);
   // The panel animates only at 4 misses and from 6 on.
   if (misses == 4 || misses >= 6) view.advance(dt);
   effects.update(dt);
   switch (state) {
   case 0:
     updateIntro();
     break;

   case 1:
     startRound();
     break;

   case 2:
     updatePlaying(display, keys, dt);
     break;

   case 3:
   default:
     break;

   case 4:
     waitEffects();
     break;

   case 5:
     waitEffectsEnd();
     break;

   case 6:
     updateHit();
     break;

   case 7:
     updateMiss();
     break;

   case 8:
     updateBonus();
     break;

   case 9:
     updateFinish();
     break;

   case 10:
     updateVictory(display);
     break;

   case 11:
     updateDefeat();
     break;

   case 12:
     updateHighScoreEntry();
     break;

   case 13:
     updateSubmit(dt);
     break;

   case 14:
     updateRestart();
     break;
   }
   // The pause menu opens from back only in states below 10, not on the result screens.
   if (MainCanvas.isBackPressed() && state < 10) {
     MainCanvas.instance.openPauseMenu();
  }
   MainCanvas.needsRedraw = true;
 }

 /**
  * Every transition resets the step counter and the timer and clears MainCanvas input, so each
  * handler starts at step 0 and measures its delays from entry.
  */
 private void setState(int newState) {
   state = newState;
   subState = 0;
   timer = 0;
   MainCanvas.clearInput();
 }

 private void updateIntro() {
   // Step 0 sets up the category menu once. Step 1 polls that menu each frame until an index is
   // chosen. Step 2 resets misses and the field and starts the round. The steps fall through
   // within one frame when their conditions hold.
   if (subState == 0) {
     score = 0;
     MainCanvas.setMenu(menuItems, selectedIndex);
     MainCanvas.bannerFont = new BitmapFont(WordGame.getCategoryTitle() , 0);
     MainCanvas.setSoftKeys(Strings.strings[45] , Strings.strings[52]);
     subState++;
   }
   if (subState == 1) {
     int index;
     if ((index =
           MainCanvas.instance.pollMainMenu()) >=
         0) {
       wordGame.chooseWord(index);
       subState++;
     }
   }
   if (subState == 2) {
     misses = 0;
     field.setState(0);
     setState(1);
   }
 }

 private void startRound() {
   idleTime = 0; setState(2);
 }

 private void updatePlaying(MainCanvas display, int keys, int dt) {
   idleTime += dt;
   int scored;
   // Negative means a wrong answer (state 5, then 7, where misses grows), positive a correct one
   // (state 4, 6, then the bonus check), and zero means no answer yet.
   if ((scored = wordGame.handleInput(display, keys)) < 0) {
	   SoundPlayer.play(1); //bad answer
       setState(5);
   }
   if (scored > 0) {
	   SoundPlayer.play(2); //good answer
       score += scored * 100;
       // Speed bonus: answering at 6000 ms adds (30000-6000)/300 = 80 points on top of 100 per
       // scored unit. From 30 s on there is no bonus.
       if (idleTime < 30000) score += (30000 - idleTime) / 300;
       idleTime = 0;
       setState(4);
    }
 }

 /**
  * States 4 and 5 wait for the Highlight effect to end before the result handler runs.
  */
 private void waitEffects() {
   if (!Highlight.isActive()) setState(6);
 }

 private void waitEffectsEnd() {
   if (!Highlight.isActive()) setState(7);
 }

 /**
  * The first frame starts the popup animation, and state 8 follows after 600 ms.
  */
 private void updateHit() {
   if (subState == 0) {
     subState++;
     field.popup.setState(1, 500); return;
   }
   if (timer > 600) setState(8);
 }

 private void updateMiss() {
   if (subState == 0) {
     subState++;
     // Misses 1-5 flash their own part once; miss 6 loops over part 1 and leads to defeat in
     // updateFinish.
     if (++misses < 6) {
       // The four bounds values of the part for this miss count go to the effect, with its
       // duration in milliseconds.
       int pos[] = view.getBounds(misses);
       effects.startOnce(pos[0], pos[1], pos[2],
         pos[3], 900);
     } else {
       int pos[] = view.getBounds(1);
       effects.startLoop(pos[0], pos[1], pos[2],
         pos[3], 1200);
     }
     // Each miss count picks a popup state and duration. Counts 3 and 4 share popup state 6 with
     // different lengths.
     switch (misses) {
     case 1:
       field.avatar.playWalk();
       field.popup.setState(3, 800);
       break;

     case 2:
       field.popup.setState(4, 900);
       break;

     case 3:
       field.popup.setState(6, 1000);
       break;

     case 4:
       field.popup.setState(6, 1200);
       break;

     case 5:
       field.popup.setState(7, 1400);
       break;

     case 6:
       field.popup.setState(8, 1500);
       break;
     } return;
   }
   // After 600 ms, updateFinish decides between defeat and a return to play.
   if (timer > 600) setState(9);
 }

 private void updateBonus() {
   if (wordGame.isSolved()) {
     // Solving the word adds 100 plus half the score, so 800 becomes 800+100+400 = 1300.
     score += 100 + score / 2; setState(10);
     return;
   } else {
     setState(2); return;
   }
 }

 private void updateFinish() {
   if (misses >= 6) {
     field.avatar.playDefeat();
     field.state = 666;
     setState(11); return;
   } else {
     // Fewer than six misses return to play.
     setState(2); return;
   }
 }

 private void updateVictory(MainCanvas display) {
   if (subState == 0) {
     // Timer starts at 800 so the first countdown step fires at once; then misses drops by one
     // every 800 ms, each with an effect.
     timer = 800;
     subState++;	 //VICTORY
     SoundPlayer.play(3);
   }
   if (subState == 1) {
     if (misses > 0) {
       // With 3 misses the countdown steps at 0, 800 and 1600 ms, and step 2 follows on the next
       // frame after the third.
       if (timer < 800) return;
         int pos[] = view.getBounds(misses);
         effects.startLoop(pos[0], pos[1], pos[2],
           pos[3], 800);
         timer = 0;
         misses--;
     } else {
       subState++;
     }
   }
   if (subState == 2) {
     field.popup.setState(1, 800);
     field.avatar.playVictory(); subState++;
     MainCanvas.setSoftKeys("\u0414\u0430\u043b\u044c\u0448\u0435", "\u041d\u0430\u0437\u0430\u0434");
   }
   // Select is accepted only once 500 ms have passed since the last countdown step reset the
   // timer.
   if (subState == 3) {
     if (timer < 500) return;
     if (MainCanvas.isSelectPressed())
       setState(12);
   }
 }

 private void updateDefeat() {
   if (subState == 0) {	 //GAME OVER
     // Starting the timer at 800 means the 500 ms wait in step 2 is already met.
     timer = 800; subState++; SoundPlayer.play(4);
   }
   if (subState == 1) {
     // The text ends with the hidden word from wordGame.word.
     MainCanvas.setText("-", new StringBuffer().
       append("\u0412\u044b \u043f\u0440\u043e\u0438\u0433\u0440\u0430\u043b\u0438! \n\n\u0418\u0441\u043a\u043e\u043c\u043e\u0435 \u0441\u043b\u043e\u0432\u043e:\n").
       append(wordGame.word).toString());
     MainCanvas.setSoftKeys("\u041e\u043a", null);
     subState++;
   }
   if (subState == 2) {
     if (timer < 500)
       return;
     if (MainCanvas.isSelectPressed())
       setState(12);
   }
 }

 /**
  * Step 0 goes straight to the replay prompt when the score is 0 and the table is empty. Otherwise
  * it builds the score message and sets the offer text with Profile's price. In later steps, back
  * stores a nonzero score locally and goes to state 14. In step 1, select goes to name entry when
  * the table is empty. Otherwise it stores the score and lists the table so the player can pick an
  * entry.
  */
 private void updateHighScoreEntry() {
   if (subState == 0) {
     if (score == 0 && findEmptySlot() == 0) {
       setState(14); return;
     }
     message = new BitmapFont(new StringBuffer().
       append("\u041e\u0447\u043a\u0438: ").append(score).toString(), 0);
     MainCanvas.setText("\u0421\u041c\u0421",
       new StringBuffer().append
       ("\u041e\u0442\u043f\u0440\u0430\u0432\u044c\u0442\u0435 \u0441\u0432\u043e\u0439 \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 \u0432 \u0433\u043b\u043e\u0431\u0430\u043b\u044c\u043d\u0443\u044e \u0442\u0430\u0431\u043b\u0438\u0446\u0443 \u0440\u0435\u043a\u043e\u0440\u0434\u043e\u0432! \n\u0421\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f: ").
       append(Profile.getSmsPrice()).append("\n")
       .append("\u041e\u0422\u041f\u0420\u0410\u0412\u0418\u0422\u042c ?").toString());
     subState++;
     MainCanvas.setSoftKeys("\u0414\u0430", "\u041d\u0435\u0442");
     return;
   }
   if (MainCanvas.isBackPressed()) {
     if (score != 0)
       insertScore(score);
     score = 0;
     setState(14);
   }
   if (subState == 1) {
     if (MainCanvas.isSelectPressed()) {
       if (findEmptySlot() == 0) {
         setState(13); return;
       } else {
         insertScore(score);
         score = 0;
         showHighScores(); //ВЫБОР
         subState++;
         MainCanvas.clearInput();
       }
     }  return;
   }
   if (subState == 2) {
     int selected = MainCanvas.instance.pollMainMenu();
     if (selected >= 0) {
       // The picked entry becomes the score that state 13 sends, and it leaves the table. Back in
       // state 13 stores it again if it is nonzero.
       score = highScores[selected];
       removeScore(selected);
       setState(13); return;
     } else {
       return;
     }
   } else {
     return;
   }
 }

 /**
  * Steps run one per frame: name entry until updateNameEntry returns true, a waiting text, the
  * sendSms call, then the result text until select goes to state 14.
  */
 private void updateSubmit(int timespan) {
		switch(subState) {
			case 0: //name entry
				// Back during name entry keeps a nonzero score locally, as updateHighScoreEntry
				// does, and moves to the replay prompt.
				if(MainCanvas.isBackPressed()){
					 if(score != 0)
						 insertScore(score);
					 score = 0;
					 setState(14);
				 }
				if(MainCanvas.instance.updateNameEntry(timespan)){
					subState++;
				}
				return;
			case 1:
				MainCanvas.setText("\u0421\u041c\u0421", "\u041f\u0435\u0440\u0435\u0434\u0430\u0447\u0430 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f...");
				subState++;
				return;
			case 2: //send the SMS
				Profile.setPlayerName(MainCanvas.playerName);
				// Which result text is shown depends only on the boolean that sendSms returns.
				if(GMidlet.sendSms((Profile.getSmsNumber()), MainCanvas.profile.buildSmsText(score))){
					MainCanvas.setText("\u0421\u041c\u0421","\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e");
				} else {
					MainCanvas.setText("\u0421\u041c\u0421" ,"\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0435\u0440\u0435\u0434\u0430\u0447\u0438");
				}
				MainCanvas.setSoftKeys(Strings.strings[54], null);
				subState++;
				return;
			case 3:
				if(MainCanvas.isSelectPressed()){
					MainCanvas.clearInput();
					setState(14);
				}
				return;
			default: return;
		}
 }

 private void updateRestart() {
   if (subState == 0) {
     MainCanvas.setText("\u0418\u0433\u0440\u0430" , "\u0418\u0433\u0440\u0430\u0435\u043c \u0435\u0449\u0451 ?");
     MainCanvas.setSoftKeys(Strings.strings[53], Strings.strings[52]);
     subState++;
     return;
   }
   // Select starts a new game at the category menu.
   if (MainCanvas.isSelectPressed())
     setState(0);
   if (MainCanvas.isBackPressed())
     MainCanvas.instance.openPauseMenu();
 }

 GameLogic(CategoryPanel view1) {
   view = view1;
   effects = new Highlight();
   int x = view1.getCenterX();
   // The field is placed at the panel's center x, half the center width above the center bottom.
   // menuItems is static and is refilled from WordGame on each construction.
   int y = view1.getCenterBottom() - CategoryPanel.getCenterWidth() / 2;
   field = new GameField(x, y, view1.centerY);
   view1.isHintVisible = true;
   view1.showHint();
   wordGame = new WordGame(0, 1, 240, view1.pointerY, 11, effects);
   menuItems = WordGame.getCategoryNames();
   setState(0);
 }
}
