/**
 * The best record of one track: the initials with an arcade score or a simulator time.
 */
public final class ScoreRecord {
    private String name;
    private int score;
    private int minutes;
    private int seconds;
    private int hundredths;

    /**
     * An empty record. Its time of 99:59.00 and score of 0 are beaten by any finished race, but
     * not by a quit one.
     */
    public ScoreRecord() {
        name = "";
        score = 0;
        minutes = 99;
        seconds = 59;
        hundredths = 0;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getScore() {
        return score;
    }

    public final void setScore(int score) {
        this.score = score;
    }

    public final int getMinutes() {
        return minutes;
    }

    public final void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public final int getSeconds() {
        return seconds;
    }

    public final void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public final int getHundredths() {
        return hundredths;
    }

    public final void setHundredths(int hundredths) {
        this.hundredths = hundredths;
    }

    /**
     * The line shown under the track name. An arcade record shows its score and a simulator
     * record its time, so "ABC 1200" or "ABC 1:05.07".
     */
    public final String toString() {
        if (name == null || name.length() == 0) {
            return "NO RECORD";
        }
        StringBuffer text = new StringBuffer();
        text.append(name);
        text.append(" ");
        if (score > 0) {
            text.append(score);
            return text.toString();
        }
        text.append(minutes);
        text.append(":");
        // Seconds and hundredths always take two digits.
        if (seconds < 10) {
            text.append("0");
        }
        text.append(seconds);
        text.append(".");
        if (hundredths < 10) {
            text.append("0");
        }
        text.append(hundredths);
        return text.toString();
    }
}
