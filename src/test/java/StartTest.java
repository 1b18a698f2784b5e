/*
 * Checks that a launch answering yes to sound reaches the main menu's eight items in order.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughIntroAndLoadingToTheMainMenu() {
		Phone.toMainMenu(true);
		assertArrayEquals(new String[] { "Новая игра", "Отправить другу", "Другие игры", "Настройки",
				"Помощь", "Об игре", "Рекорды онлайн", "Выход" }, Phone.menu());
	}
}
