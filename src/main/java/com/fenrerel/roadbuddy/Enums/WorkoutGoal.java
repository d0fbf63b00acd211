/*
 * Three workout goal kinds: distance, general or time.
 */
package com.fenrerel.roadbuddy.Enums;

public enum WorkoutGoal {

    WorkoutGoalDistance,
    WorkoutGoalGeneral,
    WorkoutGoalTime,

}
