/*
 * Stand-in for the rewarded-ad service, which is not rebuilt here. loadAd() reports READY at
 * once; showAd() shows nothing and grants no reward. Rewards and errors come only from a test's
 * own call on the LiveData.
 */
package ads;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.privolor.keyboard.theme.supercolor.ads.AdStatus;

import rewards.EarnedReward;

public class RewardedAdManager {

    private final MutableLiveData<EarnedReward> rewardEvents = new MutableLiveData<>();
    private final MutableLiveData<AdStatus> adStatus = new MutableLiveData<>();

    public LiveData<EarnedReward> getRewardEvents() {
        return rewardEvents;
    }

    public LiveData<AdStatus> getAdStatus() {
        return adStatus;
    }

    public void loadAd() {
        adStatus.setValue(AdStatus.READY);
    }

    public void showAd(Activity activity) {
        Log.i("RewardedAdManager", "stand-in: no ad is shown and no reward is granted");
    }
}
