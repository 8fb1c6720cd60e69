Level 3 of 11. The road goes on across the map. Fire closes this text.
