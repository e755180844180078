package si.meldalio.selfcare.Model;

import java.util.ArrayList;
import java.util.List;

/** The gigaspot list and the user's gigabyte progress, as GigaspotParser fills them. */
public class GigaspotData {

    public List<Gigaspot> gigaspots = new ArrayList<>();
    public Stats stats;

    /** The user's progress: gigabytes won so far, gigabytes to win, and the id the claims are sent with. */
    public static class Stats {
        public final Gigabytes current;
        public final Gigabytes total;
        private final String id;

        public Stats(String id, double current, double total) {
            this.id = id;
            this.current = new Gigabytes(current);
            this.total = new Gigabytes(total);
        }

        public String getId() {
            return id;
        }
    }

    public static class Gigabytes {
        private final double amount;

        public Gigabytes(double amount) {
            this.amount = amount;
        }

        public double value() {
            return amount;
        }
    }
}
