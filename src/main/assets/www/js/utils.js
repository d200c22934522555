var MODE = 'prod';
