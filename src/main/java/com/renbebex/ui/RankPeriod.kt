/*
 * Ranking periods for the leaderboard, each with a short Vietnamese tab label and a one-line
 * description of the window it covers.
 */
package com.renbebex.ui

internal enum class RankPeriod(val label: String, val description: String) {
    /**
     * Ranks by total wins with no time window.
     */
    ALL_TIME(label = "Tổng", description = "Xếp theo tổng số ván thắng"),
    DAY(label = "Top ngày", description = "Từ 00:00 đến 24:00 theo giờ địa phương"),
    WEEK(label = "Top tuần", description = "Từ thứ Hai đến hết Chủ nhật"),
    MONTH(label = "Top tháng", description = "Từ ngày 1 đến ngày cuối tháng")
}
