/*
 * Lists sport kinds, each tied to a string resource for its name, a numeric code, a drawable icon
 * and a double energy factor, all set through the constructor. Codes do not follow declaration
 * order, and two kinds share the basketball icon. The public setters change the enum constant
 * itself, which is a single shared object. Any change is therefore seen by every user of that
 * constant for the rest of the process.
 */
package com.normevia.heart.util;

import com.normevia.heart.R;

public enum SportNewType{

    /**
     * Codes 1 to 6 form one group and 128 and above another. Code 5 is declared after this first
     * block.
     */
    SPORT_TYPE_WALKING(R.string.walking_running, 1, R.drawable.walk_icon, 0.061),
    SPORT_TYPE_SITUP(R.string.sport_situp,2, R.drawable.sit_up_icon, 0.17),
    SPORT_TYPE_PUSHUP(R.string.sport_pushup,3, R.drawable.push_up_icon, 0.25),
    SPORT_TYPE_JUMP(R.string.sport_jump,4, R.drawable.skipping_icon, 0.08),
    SPORT_TYPE_PULLUP(R.string.sport_pullup,6, R.drawable.pull_up_icon, 0.44),
    SPORT_TYPE_SLAP(R.string.sport_slap,142, R.drawable.flat_brace_icon, 5.380),  //平板支撑

    SPORT_TYPE_MOUNT(R.string.sport_mountaineering, 5, R.drawable.climb_icon, 0.7333333333333333),
    SPORT_TYPE_BADMINTON(R.string.sport_badminton, 128, R.drawable.badminton_icon, 5.166666666666667),
    SPORT_TYPE_BASKETBALL(R.string.sport_basketball, 129, R.drawable.basketball_icon, 6.783333333333333),
    SPORT_TYPE_FOOTBALL(R.string.sport_football, 130, R.drawable.football_icon, 9.766666666666667),
    SPORT_TYPE_VOLLEYBALL(R.string.sport_volleyball, 132, R.drawable.vollegball_icon, 4.6),

    SPORT_TYPE_PINGPONG(R.string.sport_pingpong, 133, R.drawable.table_tennis_icon, 4.6),
    SPORT_TYPE_BOWLING(R.string.sport_bowling, 134, R.drawable.bowling_icon, 3.55),
    SPORT_TYPE_TENNIS(R.string.sport_tennis, 135, R.drawable.tennis_icon, 6.783333333333333),
    SPORT_TYPE_CYCLING(R.string.sport_cycling,136, R.drawable.riding_icon, 6.783333333333333),
    SPORT_TYPE_SKATE(R.string.sport_skate, 138, R.drawable.stating_icon, 7.933333333333334),

    SPORT_TYPE_SKEE(R.string.sport_skee,137, R.drawable.skiing_icon, 10.916666666666666),
    SPORT_TYPE_CLIMBING(R.string.sport_climbing,139, R.drawable.rock_climbing_icon, 12.533333333333333),
    SPORT_TYPE_GYMNASIUM(R.string.sport_gymnasium,140, R.drawable.body_building_icon, 6.9),
    SPORT_TYPE_DANCE(R.string.sport_dance, 141, R.drawable.dance_icon, 6.783333333333333),
    SPORT_TYPE_BODY(R.string.sport_bodymechanics, 143, R.drawable.bady_exercise_icon, 5.4),

    SPORT_TYPE_YOGA(R.string.sport_yoga, 144, R.drawable.yoga_icon, 4.6),
    SPORT_TYPE_SHUTTLECOCK(R.string.sport_shuttlecock, 145, R.drawable.shuttlecock_icon, 5.75),
    SPORT_TYPE_AUTO_BALL(R.string.sport_auto_ball, 146, R.drawable.basketball_icon, 6.783333333333333);






    /**
     * The constructor overwrites these initial values for every constant, so they never show
     * through the getters.
     */
    private int sportName = 0;
    private int sportValue=0;
    private int sportRes=-1;
    private double energy=0;

    public double getEnergy() {
        return energy;
    }

    public int getSportName() {
        return sportName;
    }

    public int getSportRes() {
        return sportRes;
    }

    public int getSportValue() {
        return sportValue;
    }

    /**
     * Example: setEnergy(1.0) on SPORT_TYPE_YOGA changes getEnergy for all later callers anywhere
     * in the process.
     */
    public void setEnergy(double energy) {
        this.energy = energy;
    }

    public void setSportName(int sportName) {
        this.sportName = sportName;
    }

    public void setSportRes(int sportRes) {
        this.sportRes = sportRes;
    }

    public void setSportValue(int sportValue) {
        this.sportValue = sportValue;
    }

    /**
     * Argument order differs from field order: the code comes second and the icon third.
     */
    SportNewType(int name, int sportValue, int res, double energy) {
        this.sportName = name;
        this.sportRes =res;
        this.sportValue=sportValue;
        this.energy=energy;
    }
}
