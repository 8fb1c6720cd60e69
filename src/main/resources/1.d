Down at a door goes through it.
Fire strikes.
