/*
 * Seven workout readings, such as pace, calories, distance and remaining time.
 */
package com.fenrerel.roadbuddy.Enums;

public enum WorkoutInfo {

    WorkoutInfoAveragePace,
    WorkoutInfoCalories,
    WorkoutInfoDistance,
    WorkoutInfoPace,
    WorkoutInfoRemainingDistance,
    WorkoutInfoRemainingTime,
    WorkoutInfoTime,

}
