package com.galvivo.module.interfaces

import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * signIn and isAuthenticated require a listener, while the show, achievement and leaderboard calls
 * take an optional listener that defaults to null, so those results may go unobserved.
 */
interface GooglePlayGames : HiveModule {
    /**
     * Every implementation reports the GOOGLE_PLAY_GAMES module name unless it overrides this.
     */
    override fun getHiveModuleName(): String = HiveModuleName.GOOGLE_PLAY_GAMES

    /**
     * 설정 인자 접근 함수
     */
    fun getPlayGamesServerClientId(): String?
    fun getPlayGamesRedirectUri(): String?
    fun isGpgPcEnvironment(): Boolean

    /**
     * 로그인 함수
     */
    fun signIn(listener: (message: String, key: String?) -> Unit)

    /**
     * lastAuthenticated()
     * 게임 서비스 로그인 상태를 반환
     *
     * @return True - 로그인 상태, False - 로그아웃 상태
     */
    fun lastAuthenticated(): Boolean

    /**
     * isAuthenticated()
     * 기기에 인증된 Google 계정으로 게임 서비스에 로그인하는 함수
     *
     * @param listener
     *   @param code: String 로그인 결과 코드
     *   @param key: String? 로그인 키 값
     */
    fun isAuthenticated(listener: (code: String, key: String?) -> Unit)

    /**
     * showAchievements()
     * 로그인된 게임 서비스 계정의 업적 목록 인터페이스 실행
     */
    fun showAchievements(listener: ((ResultAPI) -> Unit)? = null): Unit

    /**
     * showLeaderboards()
     * 로그인된 게임 서비스 계정의 리더보드 인터페이스 실행
     */
    fun showLeaderboards(listener: ((ResultAPI) -> Unit)? = null): Unit

    /**
     * achievementsIncrement()
     * 로그인된 게임 서비스 계정의 특정 업적 달성 정보 업데이트
     *
     * @param incrementalAchievementId: 업적 식별자
     * @param value: 업데이트 값
     */
    fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: ((ResultAPI) -> Unit)? = null)

    /**
     * achievementsReveal()
     * 로그인된 게임 서비스 계정의 특정 업적을 공개
     *
     * @param achievementId: 업적 식별자
     */
    fun achievementsReveal(achievementId: String, listener: ((ResultAPI) -> Unit)? = null)

    /**
     * achievementsUnlock()
     * 로그인된 게임 서비스 계정이 특정 업적을 달성함
     *
     * @param achievementId: 업적 식별자
     */
    fun achievementsUnlock(achievementId: String, listener: ((ResultAPI) -> Unit)? = null)

    /**
     * leaderboardsSubmitScore()
     *
     * @param leaderboardId: 리더보드 식별자
     * @param score: 제출할 점수
     */
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: ((ResultAPI) -> Unit)? = null)
}
