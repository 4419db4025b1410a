package dev.dalnoren.data;

import java.util.ArrayList;
import java.util.List;

/** One pathway: its identity, appearance metadata and ten sequences. */
public final class Pathway {
    private final String id;
    private final String name;
    private final String groupId;
    private final String groupName;
    private final String tarot;
    private final int color;
    private final List<String> domains;
    /**
     * Indexed by rank. Ranks never set stay null.
     */
    private final Sequence[] sequences = new Sequence[10];

    Pathway(String id, String name, String groupId, String groupName,
                    String tarot, int color, List<String> domains) {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
        this.groupName = groupName;
        this.tarot = tarot;
        this.color = color;
        this.domains = domains;
    }

    /**
     * A rank outside 0-9 throws ArrayIndexOutOfBoundsException. A second sequence with the same
     * rank replaces the first.
     */
    void setSequence(Sequence seq) {
        sequences[seq.rank()] = seq;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    /** Display name used in game ("Sun" → "Sun Pathway"). */
    public String displayName() {
        return name + " Pathway";
    }

    public String groupId() {
        return groupId;
    }

    public String groupName() {
        return groupName;
    }

    public String tarot() {
        return tarot;
    }

    public int color() {
        return color;
    }

    public List<String> domains() {
        return domains;
    }

    /** Sequence by rank (0-9); null outside that range. */
    public Sequence sequence(int rank) {
        if (rank < 0 || rank > 9) {
            return null;
        }
        return sequences[rank];
    }

    /** All ten sequences from rank 9 down to rank 0. */
    public List<Sequence> sequencesDescending() {
        List<Sequence> list = new ArrayList<>(10);
        for (int r = 9; r >= 0; r--) {
            list.add(sequences[r]);
        }
        return list;
    }

    /** True for another pathway of the same group. */
    public boolean isNeighbour(Pathway other) {
        // Excludes this exact instance. A null other gives false rather than throwing.
        return other != null && other != this && other.groupId.equals(groupId);
    }

    @Override
    public String toString() {
        return id;
    }
}
