/**
 * The player's profile: the name entered for the records table and the score SMS built from it.
 */
public final class Profile {
	static String playerName = "";

	static void setPlayerName(String name) {
		playerName = name;
	}

	static String getSmsPrice() {
		return GMidlet.paymentText;
	}

	static String getSmsNumber() {
		return GMidlet.shortNumber;
	}

	// The records table reads the code, the player's name and the score, separated by spaces.
	final String buildSmsText(int score) {
		return new StringBuffer().append(GMidlet.code).append(" ").append(playerName)
				.append(" ").append(score).toString();
	}
}
