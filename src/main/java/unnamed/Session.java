package unnamed;

/**
 * One match: its id on the server, the two players' user ids, whose turn it is and how it ended
 * (0 running, 2 connection lost, 3 opponent left, 4 to 6 decided by the scores).
 */
public final class Session {

 public int gameId       = -1;
 public int result       = 0;
 public int firstPlayer  = -1;
 public int secondPlayer = -1;
 public int activePlayer = -1;
 public int roundCount   = 0;
}
