A bonus level. Find the way back. Fire closes this text.
