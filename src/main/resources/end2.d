The End.
Thank you for playing.
