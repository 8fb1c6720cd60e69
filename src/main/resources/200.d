A guardian blocks the way. Fire to fight.
