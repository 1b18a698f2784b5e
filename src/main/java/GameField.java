import javax.microedition.lcdui.Graphics;

final class GameField {
 Popup grid;
 Avatar hud;
 int state;

 /**
  * Only state 0 resets the grid and hud; other values just store the number.
  */
 final void setState(int state1) {
   state = state1;
   if (state1 == 0) {
     grid.reset(); hud.reset();
   }
 }

 public final void drawGrid(Graphics g) {
   grid.paint(g);
 }

 public final void drawHud(Graphics g) {
   hud.paint(g);
 }

 public final void update(int timespan) {
   hud.advance(timespan);
   grid.tick(timespan);
 }

 GameField(int posX, int posY, int width) {
   state = 0;
   hud = new Avatar(posX, posY, width, this);
   grid = new Popup(posX, posY, this);
   // The grid receives hud events, so it must exist before this call.
   hud.setListener(grid);
   setState(0);
 }
}
