package rewards;

/**
 * A reward that a watched rewarded ad has earned.
 */
public class EarnedReward {
}
