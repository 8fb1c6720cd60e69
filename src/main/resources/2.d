Hold fire to charge a shot.
