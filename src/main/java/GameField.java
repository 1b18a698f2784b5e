import javax.microedition.lcdui.Graphics;

final class GameField {
 Popup popup;
 Avatar avatar;
 int state;

 /**
  * Only state 0 resets the popup and avatar; other values just store the number.
  */
 final void setState(int state1) {
   state = state1;
   if (state1 == 0) {
     popup.reset(); avatar.reset();
   }
 }

 public final void drawPopup(Graphics g) {
   popup.paint(g);
 }

 public final void drawAvatar(Graphics g) {
   avatar.paint(g);
 }

 public final void update(int timespan) {
   avatar.advance(timespan);
   popup.tick(timespan);
 }

 GameField(int posX, int posY, int width) {
   state = 0;
   avatar = new Avatar(posX, posY, width, this);
   popup = new Popup(posX, posY, this);
   // The popup receives avatar events, so it must exist before this call.
   avatar.setListener(popup);
   setState(0);
 }
}
