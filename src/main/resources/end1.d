The last guardian falls. The land is free.
