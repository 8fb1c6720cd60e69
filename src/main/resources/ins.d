How to play
Left and right (4, 6) walk.
Up (2) jumps: tap for a short jump, hold for a long one.
Hold fire (5) to charge, release it to strike.
A full charge fires a shot while energy lasts.
Down (8) at a door goes through it, and at a sign reads it.
1, 3, 7 and 9 move diagonally.
Either soft key saves and returns to the menu.
Strike the glowing spots for items.
Reach the exit door of each level to go on.
Up and down scroll this text; fire returns.
