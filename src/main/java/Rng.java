import java.util.Random;

/**
 * The Rng class gives the random numbers of a round.
 */

public final class Rng {

	private Random r;

/**
 * Seeded from the clock
 */

	public Rng() {
		r = new Random();
	}

/**
 * Repeats exactly for the same seed
 */

	public Rng(int seed) {
		r = new Random(seed);
	}

/**
 * Next number, which may be negative
 */

	public int next() {
		// This spans the whole int range, so a remainder taken from it can be negative.
		return r.nextInt();
	}
}
