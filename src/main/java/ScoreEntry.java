/**
 * A name and score pair, both overwritten in place by set.
 */
public final class ScoreEntry {
    public String name;
    public int score;

    public final void set(String name, int score) {
        this.name = name;
        this.score = score;
    }
}
